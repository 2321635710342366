/*
 * Defers an app-open load. When invoked, it hands the captured context, cached unit, ad unit id,
 * listener, price, cache flag, callback and priority to CrackleAppOpenAd.loader.loadNextSsps.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class AppOpenLoadLambda(
    private val context: Context,
    private val cachedAd: AdUnitInfo,
    private val adUnitId: String,
    private val listener: CrackleAdListener?,
    private val price: Double,
    private val useCache: Boolean,
    private val onLoaded: () -> Unit,
    private val priority: Int
) : () -> Unit {
    override fun invoke() {
        // The two zeros, a fresh AdRequestInfo, false and AdErrors.internalError are hard-coded,
        // so every invocation starts loadNextSsps from the same values, whatever happened in
        // earlier calls.
        CrackleAppOpenAd.loader.loadNextSsps(
            context, cachedAd, adUnitId, listener, price, useCache, onLoaded,
            0, 0, AdRequestInfo(), false, AdErrors.internalError, priority
        )
    }
}
