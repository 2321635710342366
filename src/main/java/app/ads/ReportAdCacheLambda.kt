/*
 * Records an impression for the captured unit's b value and SSP name, passing null in-house info
 * and the captured context.
 */
package app.ads

import android.content.Context
import ad.cache.AdStats
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.ssp.SSP

class ReportAdCacheLambda(
    private val context: Context,
    private val cachedAd: AdUnitInfo,
    private val ssp: SSP
) : () -> Unit {
    override fun invoke() {
        AdStats.recordImpression(cachedAd.b, null, context, ssp.getName())
    }
}
