/*
 * Records the received revenue value against the captured ad unit's b and the SSP's name, just as
 * SspBidLambda does.
 */
package app.ads

import ad.cache.AdStats
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.ssp.SSP

class SspPriceLambda(val config: AdUnitInfo, private val ssp: SSP) : (Double) -> Unit {
    override fun invoke(value: Double) {
        AdStats.recordRevenue(value, config.b, ssp.getName())
    }
}
