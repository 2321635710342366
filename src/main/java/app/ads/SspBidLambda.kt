/*
 * Records revenue for the received value, keyed by the captured ad unit's b and the SSP's name.
 */
package app.ads

import ad.cache.AdStats
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.ssp.SSP

class SspBidLambda(val config: AdUnitInfo, val ssp: SSP) : (Double) -> Unit {
    override fun invoke(value: Double) {
        AdStats.recordRevenue(value, config.b, ssp.getName())
    }
}
