/*
 * Starts the interstitial waterfall over when invoked. It keeps only the ad unit, listener, price,
 * load callback and loadIndex from construction.
 */
package app.ads

import ad.cache.AdRequestTracker
import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/** Restarts the interstitial waterfall with a fresh AdRequestInfo and a timestamp request id. */
class InterstitialRetryAction(
    val context: Context,
    val adUnitInfo: AdUnitInfo,
    val listener: CrackleAdListener,
    val price: Double,
    val onLoadCallback: () -> Unit,
    val loadIndex: Int
) : () -> Unit {
    override fun invoke(): Unit {
        // Passes a new request id, false, zero for both counters, an empty AdRequestInfo, false
        // and AdErrors.internalError, so no earlier attempt state carries over.
        InterstitialAdLoader.loadWaterfall(
            context, adUnitInfo, AdRequestTracker.newRequestId(), listener, price, false, onLoadCallback, 0, 0,
            AdRequestInfo(), false, AdErrors.internalError, loadIndex
        )
        return Unit
    }
}
