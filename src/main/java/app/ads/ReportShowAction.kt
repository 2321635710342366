/*
 * Deferred impression report: running it records one impression in AdStats for the captured unit,
 * context and SSP.
 */
package app.ads

import android.content.Context
import ad.cache.AdStats
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.ssp.SSP

class ReportShowAction(
    private val context: Context,
    private val adConfig: AdUnitInfo,
    private val ssp: SSP,
    private val mediationInfo: InHouseInfo?
) : () -> Unit {
    /**
     * mediationInfo is passed on as it is, even when null, and the SSP is reduced to its name.
     */
    override fun invoke() {
        AdStats.recordImpression(
            adConfig.b,
            mediationInfo,
            context,
            ssp.getName()
        )
    }
}
