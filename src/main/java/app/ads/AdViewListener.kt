/*
 * Receives the SDK's ad view callbacks for one ad request and turns them into bookkeeping. Clicks
 * go to an optional delegate and are counted. Failures pass on to the next source in the native
 * sequence. Loads clear tracking state and bids. The shared AtomicBoolean loaded is the status
 * flag that both the failure and load paths set, and startTime feeds the load statistics.
 */
package app.ads

import ad.cache.FullScreenParallelTracker
import android.content.Context
import ad.cache.AdStats
import ad.cache.clearBidForSsp
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean

//<editor-fold desc="AdView Listener">
class AdViewListener(
    private val adId: String,
    private val adConfig: AdRequestInfo,
    private val placement: String,
    private val notifyOnLoad: Boolean,
    private val onLoadCallback: () -> Unit,
    private val loaded: AtomicBoolean,
    private val adData: AdUnitInfo,
    private val startTime: Long,
    private val context: Context,
    private val delegate: CrackleAdViewAdListener?,
    private val bidPrice: Double,
    private val width: Int,
    private val height: Int,
    private val retryLimit: Int,
    private val autoRefresh: Boolean,
    private val networkName: String,
    private val priority: Int
) : CrackleAdViewAdListener {
    /**
     * Only the delegate call is posted to the main thread; the click is recorded on the calling
     * thread, and with a null delegate only the stat is kept.
     */
    override fun onAdClicked() {
        TaskExecutor.runOnMainThread { delegate?.onAdClicked() }
        AdStats.recordClick(context, placement, null)
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // Units with au equal to 1 first go through the native failure handler, which receives the
        // loaded flag before this method sets it.
        if (adData.au == 1) {
            CrackleAdLoader.adRequestHelper.handleNativeFailure(
                isAdStatusReturned = loaded, sspName = placement, context = context, adUnitInfo = adData,
                adRequestId = adId, listener = delegate, bidPrice = bidPrice, isBiddingCall = notifyOnLoad,
                onAdLoadCompleted = onLoadCallback, position = width, waterfallSize = height, totalCount = retryLimit,
                crackleInAppBid = adConfig, isBidRequested = autoRefresh, sspSequence = networkName, retryCount = priority
            )
        }
        // Runs for every unit whatever its au value, so the next source in the sequence is tried
        // on each failure.
        AdLoaderHelper.tryNativeSequence(context, adData, adId, delegate, bidPrice, notifyOnLoad, onLoadCallback, priority, retryLimit)
        if (adData.au == 1) {
            loaded.set(true)
        }
        AdStats.recordLoadFailure(startTime, adData.b, placement)
    }

    /**
     * The reported price is not used; the request's counter and bid are cleared before the
     * optional callback, and loaded is set even when no callback runs.
     */
    override fun onAdLoaded(price: Double) {
        FullScreenParallelTracker.removeCounter(adId)
        adConfig.clearBidForSsp(placement)
        if (notifyOnLoad) {
            onLoadCallback.invoke()
        }
        loaded.set(true)
        AdStats.recordLoaded(startTime, notifyOnLoad, adData.b, placement)
    }
}
//</editor-fold>
