/*
 * Listener for one banner load attempt that carries the whole request state. A failure hands that
 * state straight back to AdLoaderHelper or the request helper for the next step, while a success
 * settles the request. loadedFlag is shared with the caller; it is set on success, and on failures
 * whose adRequest.t is 1. startTime feeds the timing figures sent to AdStats on both outcomes, and
 * clicks are relayed to the app's listener.
 */
package app.ads

import ad.cache.FullScreenParallelTracker
import ad.cache.clearBidForSsp
import android.content.Context

import ad.cache.AdStats

import java.util.concurrent.atomic.AtomicBoolean

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class AdViewCallbacks(
    private val adUnitId: String,
    private val adData: AdRequestInfo,
    private val placementId: String,
    private val isBidding: Boolean,
    private val onLoaded: () -> Unit,
    private val loadedFlag: AtomicBoolean,
    private val adRequest: AdUnitInfo,
    private val startTime: Long,
    private val context: Context,
    private val adsList: List<AdFormat>,
    private val viewListener: CrackleAdViewAdListener?,
    private val bidPrice: Double,
    private val width: Int,
    private val height: Int,
    private val index: Int,
    private val showFlag: Boolean,
    private val adType: String,
    private val attempt: Int,
    private val error: InHouseInfo?,
) : CrackleAdViewAdListener {

    override fun onAdFailedToLoad(p0: AdsError) {
        // Placement "13" goes to loadBannerFromSspSequence. Any other placement goes to
        // loadBannerSequence, preceded by handleBannerFailure when adRequest.t is 1, so in that
        // case both calls run.
        when (placementId) {
            "13" -> {
                AdLoaderHelper.loadBannerFromSspSequence(
                    context,
                    adsList,
                    adRequest,
                    adUnitId,
                    viewListener,
                    bidPrice,
                    isBidding,
                    onLoaded,
                    width,
                    height,
                    index,
                    adData,
                    showFlag,
                    adType,
                    attempt,
                    error,
                )
            }

            else -> {
                // When adRequest.t is 1, the failure also picks the next step (the in-app bid or the
                // next waterfall entry) besides counting the attempt below.
                if (adRequest.t == 1) {
                    CrackleAdLoader.adRequestHelper.handleBannerFailure(
                        loadedFlag,
                        placementId,
                        context,
                        adsList,
                        adRequest,
                        adUnitId,
                        viewListener,
                        bidPrice,
                        isBidding,
                        onLoaded,
                        width,
                        height,
                        index,
                        adData,
                        showFlag,
                        adType,
                        attempt,
                        error,
                    )
                }

                AdLoaderHelper.loadBannerSequence(
                    context,
                    adsList,
                    adRequest,
                    adUnitId,
                    viewListener,
                    bidPrice,
                    isBidding,
                    onLoaded,
                    width,
                    height,
                    index,
                    adData,
                    showFlag,
                    adType,
                    attempt,
                    error,
                )

            }
        }

        // Set after the retry calls have been started, on either branch, so the flag turns true
        // here although no ad loaded.
        if (adRequest.t == 1) {
            loadedFlag.set(true)
        }

        // Recorded after the next step has been started, whichever branch ran.
        AdStats.recordLoadFailure(startTime, adRequest.b, placementId)
    }

    override fun onAdClicked() {
        // Only the listener call is posted to the main thread; recordClick is called directly and
        // runs on the thread that called onAdClicked.
        TaskExecutor.runOnMainThread { viewListener?.onAdClicked() }
        AdStats.recordClick(context, placementId, error)
    }

    override fun onAdLoaded(height: Double) {
        // A success first clears this request's parallel counter and then the stored bid for this
        // placement. onLoaded runs only for bidding requests, while loadedFlag is set in every
        // case.
        FullScreenParallelTracker.removeCounter(adUnitId)
        adData.clearBidForSsp(placementId)
        if (isBidding) {
            onLoaded.invoke()
        }
        loadedFlag.set(true)
        AdStats.recordLoaded(startTime, isBidding, adRequest.b, placementId)
    }
}
