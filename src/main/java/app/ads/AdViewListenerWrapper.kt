/*
 * Turns one ad-view load attempt's listener events into stats records and into a hand-off to the
 * next load step. Every constructor value is forwarded unchanged into whichever loader runs next,
 * so that loader continues with the same callbacks, counters and bidding data. loadedFlag is an
 * AtomicBoolean shared with the caller, and both onAdLoaded and some failures set it. Clicks are
 * passed to the optional delegate through the companion helper on the main thread.
 */
package app.ads

import android.content.Context
import ad.cache.AdStats
import ad.cache.FullScreenParallelTracker
import ad.cache.addBidToCache
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wraps the delegate ad-view listener: records stats and, on failure, hands over to the next SSP.
 */
class AdViewListenerWrapper(
    val placementId: String,
    val adConfig: AdRequestInfo,
    val adSlotId: String,
    val runOnLoad: Boolean,
    /** onLoadCallback — invoked by onAdLoaded when runOnLoad is set. */
    val onLoadCallback: () -> Unit,
    val loadedFlag: AtomicBoolean,
    val adSource: AdUnitInfo,
    val startTime: Long,
    val context: Context,
    val fallbackSources: List<AdFormat>,
    val delegateListener: CrackleAdViewAdListener?,
    val price: Double,
    val clickedFlag: AtomicBoolean,
    val onFailureCallback: () -> Unit,
    val loadIndex: Int,
    val attempt: Int,
    val maxAttempts: Int,
    val isBidding: Boolean,
    val bidId: String,
    val timeoutMs: Int,
    val ssp: InHouseInfo?
) : CrackleAdViewAdListener {

    override fun onAdClicked() {
        // The delegate click is posted to the main thread, while the click stat on the next line
        // is recorded on the calling thread.
        TaskExecutor.runOnMainThread { runClickCallback(delegateListener) }
        AdStats.recordClick(context, adSlotId, ssp)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // Slot "13" goes only to dispatchAdResult and skips both retry calls. Every other slot
        // goes through loadWithSequence.
        if (adSlotId == "13") {
            AdViewLoader.dispatchAdResult(
                context, fallbackSources, adSource, placementId, delegateListener,
                price, runOnLoad, clickedFlag, onLoadCallback, onFailureCallback,
                loadIndex, attempt, maxAttempts, adConfig, isBidding, bidId, timeoutMs, ssp
            )
        } else {
            // When adSource.au is 1, retryWithFallback is started first, and loadWithSequence
            // below still runs after it, so both are called.
            if (adSource.au == 1) {
                CrackleAdView.adLoader.retryWithFallback(
                    loadedFlag, adSlotId, context, fallbackSources, adSource, placementId,
                    delegateListener, price, runOnLoad, clickedFlag, onLoadCallback, onFailureCallback,
                    loadIndex, attempt, maxAttempts, adConfig, isBidding, bidId, timeoutMs, ssp
                )
            }
            AdViewLoader.loadWithSequence(
                context, fallbackSources, adSource, placementId, delegateListener, price, runOnLoad,
                clickedFlag, onLoadCallback, onFailureCallback, loadIndex, attempt, maxAttempts,
                adConfig, isBidding, bidId, timeoutMs, ssp
            )
        }
        // This depends only on au and not on the branch taken above, so for slot "13" with au 1
        // the flag is still set.
        if (adSource.au == 1) {
            loadedFlag.set(true)
        }
        // The failure stat is recorded after the hand-off and uses the startTime captured at
        // construction.
        AdStats.recordLoadFailure(startTime, adSource.b, adSlotId)
    }

    override fun onAdLoaded(value: Double) {
        // Clears the placement's parallel counter, caches the bid under this slot, and runs
        // onLoadCallback only when runOnLoad is true. It then sets the shared flag before
        // recording the stat.
        FullScreenParallelTracker.removeCounter(placementId)
        adConfig.addBidToCache(adSlotId)
        if (runOnLoad) {
            onLoadCallback.invoke()
        }
        loadedFlag.set(true)
        AdStats.recordLoaded(startTime, runOnLoad, adSource.b, adSlotId)
    }

    companion object {
        /**
         * With a null listener the safe call skips the callback, so nothing happens.
         */
        fun runClickCallback(listener: CrackleAdViewAdListener?) {
            listener?.onAdClicked()
        }
    }
}
