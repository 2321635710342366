/*
 * Has the same body as ReportPriceLambda: the received price, cachedAd.b and the SSP name go to
 * AdStats.recordRevenue.
 */
package app.ads

import ad.cache.AdStats
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.ssp.SSP

class ReportPriceWithNameLambda(
    private val cachedAd: AdUnitInfo,
    private val ssp: SSP
) : (Double) -> Unit {
    override fun invoke(price: Double) {
        AdStats.recordRevenue(price, cachedAd.b, ssp.getName())
    }
}
