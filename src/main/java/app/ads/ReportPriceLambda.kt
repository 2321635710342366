/*
 * Forwards each price it receives to AdStats.recordRevenue, along with the captured unit's b value
 * and the SSP name.
 */
package app.ads

import ad.cache.AdStats
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.ssp.SSP

class ReportPriceLambda(
    private val cachedAd: AdUnitInfo,
    private val ssp: SSP
) : (Double) -> Unit {
    override fun invoke(price: Double) {
        AdStats.recordRevenue(price, cachedAd.b, ssp.getName())

    }
}
