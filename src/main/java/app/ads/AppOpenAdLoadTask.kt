/*
 * Starts an app-open ad load as a no-argument callback, handing loadNextSsps the captured context,
 * unit, listener, price, onLoaded and attempt plus a new request id.
 */
package app.ads

import ad.cache.AdRequestTracker
import android.content.Context
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class AppOpenAdLoadTask(
    private val context: Context,
    private val config: AdUnitInfo,
    private val listener: CrackleAdListener?,
    private val price: Double,
    private val onLoaded: ImpressionCallback,
    private val attempt: Int
) :
    ImpressionCallback {
    override fun invoke() {
        // The other arguments are the same on every run: false flags, two zeros, a new empty
        // AdRequestInfo and AdErrors.internalError in the error slot.
        CrackleAppOpenAd.loader.loadNextSsps(
            context, config, AdRequestTracker.newRequestId(),
            listener, price, false, onLoaded, 0, 0,
            AdRequestInfo(), false, AdErrors.internalError, attempt
        )
    }
}
