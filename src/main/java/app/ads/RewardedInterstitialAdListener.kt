/*
 * Handles the lifecycle events of one rewarded interstitial request. Failures feed fallback
 * loading in RewardedInterstitialLoader, success caches the bid and reports it, and a show failure
 * or dismissal reloads when AdCache.isRefreshable allows. The reward listener is carried into each
 * reload call, while the publisher's listener gets its callbacks on the main thread. The shared
 * adLoadFailed flag is set on every success and on failures where au is 1.
 */
package app.ads

import ad.cache.AdStats
import ad.cache.AdCache
import ad.cache.FrequencyCapper
import ad.cache.FullScreenParallelTracker
import ad.cache.addBidToCache
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Constructor state is fixed for the life of the listener, so each callback reuses the same
 * request, position, timestamp and bid price.
 */
internal class RewardedInterstitialAdListener(
    private val adUnit: String,
    private val adRequest: AdRequestInfo,
    private val position: String,
    private val listenerAdLoaded: Boolean,
    private val adLoadSuccess: () -> Unit,
    private val adLoadFailed: AtomicBoolean,
    private val adConfig: AdUnitInfo,
    private val timeStamp: Long,
    private val context: Context,
    private val listener: CrackleAdListener?,
    private val rewardedListener: CrackleUserRewardListener?,
    private val bidPrice: Double,
    private val requestId: Int,
    private val sspIndex: Int,
    private val reloadCount: Int,
    private val isTest: Boolean,
    private val revenuePublisherId: String,
    private val adFormat: Int,
    val adData: InHouseInfo?,
) : CrackleAdListener {
    override fun onAdFailedToLoad(adsError: AdsError) {
        // A position equal to the string "13" skips both failure handlers and goes to
        // loadInHouseOrRetry.
        if (position == "13") {
            RewardedInterstitialLoader.loadInHouseOrRetry(
                context,
                adConfig,
                adUnit,
                listener,
                rewardedListener,
                bidPrice,
                listenerAdLoaded,
                adLoadSuccess,
                requestId,
                sspIndex,
                reloadCount,
                adRequest,
                isTest,
                revenuePublisherId,
                adFormat,
                adData
            )
        } else {
            // With au 1, the SSP failure handler runs first and handleParallelFailure second; with
            // any other au, only handleParallelFailure runs.
            if (adConfig.au == 1) {
                RewardedInterstitialLoader.handleSspFailure(
                    adLoadFailed,
                    position,
                    context,
                    adConfig,
                    adUnit,
                    listener,
                    rewardedListener,
                    bidPrice,
                    listenerAdLoaded,
                    adLoadSuccess,
                    requestId,
                    sspIndex,
                    reloadCount,
                    adRequest,
                    isTest,
                    revenuePublisherId,
                    adFormat,
                    adData
                )
            }
            RewardedInterstitialLoader.handleParallelFailure(
                context,
                adConfig,
                adUnit,
                listener,
                rewardedListener,
                bidPrice,
                listenerAdLoaded,
                adLoadSuccess,
                requestId,
                sspIndex,
                reloadCount,
                adRequest,
                isTest,
                revenuePublisherId,
                adFormat,
                adData
            )
        }
        // Both branches end by setting the shared flag, for au 1 only, and recording the failure
        // with the construction timestamp. A position "5" failure with au 0 therefore leaves the
        // flag untouched but is still counted.
        if (adConfig.au == 1) {
            adLoadFailed.set(true)
        }
        AdStats.recordLoadFailure(timeStamp, adConfig.b, position)
    }

    /**
     * Clears the parallel counter and caches the bid under this position before the optional
     * success callback and the stats.
     */
    override fun onAdLoaded(bid: Double) {
        FullScreenParallelTracker.removeCounter(adUnit)
        adRequest.addBidToCache(position)
        if (listenerAdLoaded) {
            adLoadSuccess.invoke()
        }
        // The flag is set on success regardless of au, unlike on failure.
        adLoadFailed.set(true)
        AdStats.recordLoaded(timeStamp, listenerAdLoaded, adConfig.b, position)
    }
    /**
     * When the config is valid, loadRewardedInterstitial starts the replacement before the publisher
     * callback is posted.
     */
    override fun onAdFailedToShow(adsError: AdsError) {
        if (AdCache.isRefreshable(adConfig)) {
            RewardedInterstitialLoader.loadRewardedInterstitial(
                context,
                adConfig,
                adUnit,
                listener,
                rewardedListener,
                bidPrice
            )
        }
        TaskExecutor.runOnMainThread { listener?.onAdFailedToShow(adsError) }
    }

    /**
     * The publisher callback is posted first, and the click is then recorded with adData, which
     * may be null.
     */
    override fun onAdClicked() {
        TaskExecutor.runOnMainThread { listener?.onAdClicked() }
        AdStats.recordClick(context, position, adData)
    }

    /**
     * The impression is recorded against adConfig's l and b before the publisher is told.
     */
    override fun onAdDisplayed() {
        FrequencyCapper.recordImpression(adConfig.l, adConfig.b)
        TaskExecutor.runOnMainThread { listener?.onAdDisplayed() }
    }

    /**
     * Dismissal mirrors show failure: a refreshable config triggers a new load that includes the
     * reward listener, and only then is the publisher callback posted.
     */
    override fun onAdDismissed() {
        if (AdCache.isRefreshable(adConfig)) {
            RewardedInterstitialLoader.loadRewardedInterstitial(
                context,
                adConfig,
                adUnit,
                listener,
                rewardedListener,
                bidPrice
            )
        }
        TaskExecutor.runOnMainThread { listener?.onAdDismissed() }
    }
}
