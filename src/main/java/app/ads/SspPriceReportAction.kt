/*
 * Passes each reported price to AdStats.recordRevenue, tagged with the unit's b field and the SSP
 * name.
 */
package app.ads

import ad.cache.AdStats
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.ssp.SSP

internal class SspPriceReportAction(
    private val adRequest: AdUnitInfo,
    private val ssp: SSP,
) : (Double) -> Unit {
    override fun invoke(price: Double) {
        AdStats.recordRevenue(price, adRequest.b, ssp.getName())
    }
}
