/*
 * Reacts to the lifecycle events of one app-open ad request and routes them into
 * CrackleAppOpenAd.loader, the stats and cache helpers, and the publisher's listener. A load
 * failure starts fallback loading, a load success caches the bid and reports success, and a show
 * failure or dismissal starts a fresh load when AdCache.isRefreshable allows. The adLoadFailed
 * flag is shared with the caller and is set on every success and on failures whose config has au
 * equal to 1. Each publisher callback is posted to the main thread and skipped when the listener
 * is null.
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
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class AppOpenAdListener(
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
    private val bidPrice: Double,
    private val requestId: Int,
    private val sspIndex: Int,
    private val reloadCount: Int,
    private val isTest: Boolean,
    private val revenuePublisherId: String,
    private val adFormat: Int,
    val adData: InHouseInfo?,
) : CrackleAdListener {
    /**
     * Position "13" goes straight to loadInternal, and every other position goes to
     * loadWithSequence, preceded by handleLoadFailure when au is 1. For example, position "2" with
     * au 1 calls handleLoadFailure, then loadWithSequence, then sets the flag.
     */
    override fun onAdFailedToLoad(adsError: AdsError) {
        if (position == "13") {
            CrackleAppOpenAd.loader.loadInternal(
                context,
                adConfig,
                adUnit,
                listener,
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
                adData,
            )
        } else {
            // handleLoadFailure is called before the shared flag is set further down in this
            // method.
            if (adConfig.au == 1) {
                CrackleAppOpenAd.loader.handleLoadFailure(
                    adLoadFailed,
                    position,
                    context,
                    adConfig,
                    adUnit,
                    listener,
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
            CrackleAppOpenAd.loader.loadWithSequence(
                context,
                adConfig,
                adUnit,
                listener,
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
        // Both branches end here: the flag is set only for au 1, and the failure is recorded with
        // the timestamp captured at construction.
        if (adConfig.au == 1) {
            adLoadFailed.set(true)
        }
        AdStats.recordLoadFailure(timeStamp, adConfig.b, position)
    }

    /**
     * Clears the unit's parallel-load counter and stores the request's bid under this position
     * before success is reported.
     */
    override fun onAdLoaded(bid: Double) {
        FullScreenParallelTracker.removeCounter(adUnit)
        adRequest.addBidToCache(position)
        // adLoadSuccess fires only when the listener was created with listenerAdLoaded true.
        if (listenerAdLoaded) {
            adLoadSuccess.invoke()
        }
        // Unlike the failure path, the flag is set here whatever the value of au.
        adLoadFailed.set(true)
        AdStats.recordLoaded(timeStamp, listenerAdLoaded, adConfig.b, position)
    }

    /**
     * When the config is refreshable, a replacement load starts before the publisher hears of the
     * show failure.
     */
    override fun onAdFailedToShow(adsError: AdsError) {
        if (AdCache.isRefreshable(adConfig)) {
            CrackleAppOpenAd.loader.load(
                context,
                adConfig,
                adUnit,
                listener,
                bidPrice
            )
        }
        TaskExecutor.runOnMainThread { listener?.onAdFailedToShow(adsError) }
    }

    override fun onAdClicked() {
        TaskExecutor.runOnMainThread { listener?.onAdClicked() }
        AdStats.recordClick(context, position, adData)
    }

    /**
     * The impression is counted against the config's l and b values before the publisher is
     * notified.
     */
    override fun onAdDisplayed() {
        FrequencyCapper.recordImpression(adConfig.l, adConfig.b)
        TaskExecutor.runOnMainThread { listener?.onAdDisplayed() }
    }

    override fun onAdDismissed() {
        if (AdCache.isRefreshable(adConfig)) {
            CrackleAppOpenAd.loader.load(
                context,
                adConfig,
                adUnit,
                listener,
                bidPrice
            )
        }
        TaskExecutor.runOnMainThread { listener?.onAdDismissed() }
    }
}
