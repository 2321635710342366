/*
 * Reruns the native SSP load from fixed starting values. Each invocation calls loadNativeSsps with
 * the captured context, unit, listener, price, callback and priority, around hard-coded zeros,
 * false and internalError.
 */
package app.ads

import ad.cache.AdRequestTracker
import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class NativeRetryAction(
    private val context: Context,
    private val cachedAd: AdUnitInfo,
    private val adViewListener: CrackleAdViewAdListener?,
    private val price: Double,
    private val onLoaded: () -> Unit,
    private val priority: Int
) : () -> Unit {
    override fun invoke() {
        // newRequestId() runs on each invocation, so repeated retries each get their own id
        // instead of sharing one.
        CrackleAdLoader.adRequestHelper.loadNativeSsps(
            context, cachedAd, AdRequestTracker.newRequestId(), adViewListener, price,
            false, onLoaded, 0, 0, AdRequestInfo(), false, AdErrors.internalError, priority
        )
    }
}
