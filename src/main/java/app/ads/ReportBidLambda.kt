/*
 * Records an impression like ReportAdCacheLambda but passes the captured InHouseInfo, which may
 * itself be null, in the second slot. The SSP name is read at invocation time.
 */
package app.ads

import android.content.Context
import ad.cache.AdStats
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.ssp.SSP

class ReportBidLambda(
    private val context: Context,
    private val cachedAd: AdUnitInfo,
    private val ssp: SSP,
    private val options: InHouseInfo?
) : () -> Unit {
    override fun invoke() {
        AdStats.recordImpression(
            cachedAd.b,
            options,
            context,
            ssp.getName(),
        )
    }
}
