/*
 * Receives rewarded-ad events as a CrackleAdListener and relays them to the app's listener, adding
 * bookkeeping to each event. A successful load clears the parallel counter, caches the bid, may
 * run onLoadCallback and sets the shared loadedFlag. A failed load either retries through
 * RewardedAdLoader.tryLoadAd or moves on through handleSspFailure and tryNextSequence, then logs
 * the failure. Dismissal and show failure may start a fresh load when the unit is refreshable.
 * Click, dismiss, display and show-failure notifications to the app are posted to the main thread.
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
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class RewardedAdListenerProxy(
    val adUnitId: String,
    val params: AdRequestInfo,
    val networkCode: String,
    val runOnLoad: Boolean,
    val onLoadCallback: () -> Unit,
    val loadedFlag: AtomicBoolean,
    val adSetting: AdUnitInfo,
    val startTime: Long,
    val context: Context,
    val listener: CrackleAdListener?,
    val rewardListener: CrackleUserRewardListener?,
    val price: Double,
    val retryCount: Int,
    val requestCount: Int,
    val sspIndex: Int,
    val isTest: Boolean,
    val requestId: String,
    val attemptIndex: Int,
    val mediationInfo: InHouseInfo?
) : CrackleAdListener {

    override fun onAdClicked() {
        val l = listener
        // Only the app callback moves to the main thread; the click is recorded in AdStats at
        // once, on the calling thread.
        TaskExecutor.runOnMainThread { notifyClicked(l) }
        AdStats.recordClick(context, networkCode, mediationInfo)
    }

    override fun onAdDismissed() {
        // A refreshable unit starts its next load before the dismissal is posted, reusing the same
        // unit, id, listeners and price.
        if (AdCache.isRefreshable(adSetting))
            RewardedAdLoader.loadRewardedAd(
                context,
                adSetting,
                adUnitId,
                listener,
                rewardListener,
                price
            )
        val l = listener
        TaskExecutor.runOnMainThread { notifyDismissed(l) }
    }

    override fun onAdDisplayed() {
        // Each display is counted in FrequencyCapper with adSetting.l and adSetting.b before the
        // app is told about it.
        FrequencyCapper.recordImpression(adSetting.l, adSetting.b)
        val l = listener
        TaskExecutor.runOnMainThread { notifyDisplayed(l) }
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
        // When networkCode is "13", the whole failure is retried through tryLoadAd with every
        // captured value, and the two loader calls in the else branch are skipped.
        if (networkCode == "13") {
            RewardedAdLoader.tryLoadAd(
                context = context,
                adUnitInfo = adSetting,
                adRequestId = adUnitId,
                listener = listener,
                rewardListener = rewardListener,
                bidPrice = price,
                notifyOnLoad = runOnLoad,
                onAdLoadCompleted = onLoadCallback,
                attempt = retryCount,
                maxAttempts = requestCount,
                sspLimit = sspIndex,
                adRequestInfo = params,
                bidOnly = isTest,
                sspSequence = requestId,
                sspRetry = attemptIndex,
                inHouseInfo = mediationInfo
            )
        } else {
            // When adSetting.au is 1, handleSspFailure runs first with loadedFlag, and
            // tryNextSequence still runs right after it.
            if (adSetting.au == 1)
                CrackleRewardedAd.adLoader.handleSspFailure(
                    loadedFlag,
                    networkCode,
                    context,
                    adSetting,
                    adUnitId,
                    listener,
                    rewardListener,
                    price,
                    runOnLoad,
                    onLoadCallback,
                    retryCount,
                    requestCount,
                    sspIndex,
                    params,
                    isTest,
                    requestId,
                    attemptIndex,
                    mediationInfo
                )
            RewardedAdLoader.tryNextSequence(
                context,
                adSetting,
                adUnitId,
                listener,
                rewardListener,
                price,
                runOnLoad,
                onLoadCallback,
                retryCount,
                requestCount,
                sspIndex,
                params,
                isTest,
                requestId,
                attemptIndex,
                mediationInfo
            )
        }

        // This runs after either branch. When au is 1 the flag is set even though the load failed,
        // and the failure is always logged with startTime.
        if (adSetting.au == 1) loadedFlag.set(true)
        AdStats.recordLoadFailure(startTime, adSetting.b, networkCode)
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        // Same refresh as on dismissal, so a failed show still starts a new load for a refreshable
        // unit.
        if (AdCache.isRefreshable(adSetting))
            RewardedAdLoader.loadRewardedAd(
                context,
                adSetting,
                adUnitId,
                listener,
                rewardListener,
                price
            )
        val l = listener
        TaskExecutor.runOnMainThread { notifyShowFailed(l, adsError) }
    }

    override fun onAdLoaded(price: Double) {
        // The steps run in order: the counter is removed, the bid is cached under networkCode, the
        // callback runs if runOnLoad is set, then loadedFlag is set. The price parameter shadows
        // the price field inside this method.
        FullScreenParallelTracker.removeCounter(adUnitId)
        params.addBidToCache(networkCode)
        if (runOnLoad) onLoadCallback()
        loadedFlag.set(true)
        AdStats.recordLoaded(startTime, runOnLoad, adSetting.b, networkCode)
    }

    companion object {
        /**
         * These relays are null-safe: with a null listener each call does nothing.
         */
        private fun notifyClicked(l: CrackleAdListener?) = l?.onAdClicked()
        private fun notifyDismissed(l: CrackleAdListener?) = l?.onAdDismissed()
        private fun notifyDisplayed(l: CrackleAdListener?) = l?.onAdDisplayed()
        private fun notifyShowFailed(l: CrackleAdListener?, e: AdsError) =
            l?.onAdFailedToShow(e)
    }
}
