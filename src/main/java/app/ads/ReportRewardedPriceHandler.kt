/*
 * Takes a reported price and records it as revenue through AdStats, together with adConfig.b and
 * the SSP's name.
 */
package app.ads

import ad.cache.AdStats
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.ssp.SSP

class ReportRewardedPriceHandler(
    private val adConfig: AdUnitInfo,
    private val ssp: SSP
) : (Double) -> Unit {
    override fun invoke(price: Double) {
        AdStats.recordRevenue(price, adConfig.b, ssp.getName())
    }
}
