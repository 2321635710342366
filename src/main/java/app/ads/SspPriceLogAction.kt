/*
 * Records each reported revenue value in AdStats against the unit's b field and the SSP's name.
 */
package app.ads

import ad.cache.AdStats
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.ssp.SSP

internal class SspPriceLogAction(
    private val adRequest: AdUnitInfo,
    private val ssp: SSP,
) : (Double) -> Unit {
    override fun invoke(value: Double) {
        AdStats.recordRevenue(value, adRequest.b, ssp.getName())
    }
}
