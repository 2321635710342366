/*
 * Loads native and banner-style ads for one ad unit. It prefers an ad already held in AdCache when
 * that ad's eCpm beats a computed price, and otherwise starts a network load through
 * AdLoaderHelper. A Builder collects the callbacks, listener and sizes, initializes CrackleSdk and
 * creates the loader. loadAd then hands this loader and the callbacks to AdLoaderCallback or
 * AdLoaderRetryAction. The loader keeps the ad it delivered in currentAd, and for view ads in
 * currentAdView, so releaseCurrentAd can either return it to AdCache.cachedAds or destroy it.
 * bidPrice is shared by the bid, floor and notice methods and by every load, and destroy is
 * one-way.
 */
package tech.jalvalor.core_sdk.ads

import android.content.Context
import androidx.annotation.Keep
import app.ads.UnifiedAdLoadCompletedAction
import app.ads.AdLoaderCallback
import app.ads.AdLoaderHelper
import app.ads.AdLoaderRetryAction
import app.ads.LoaderStartLambda
import app.ads.RewardNetworkComparator
import ad.cache.CachedAdComparator
import ad.cache.AdCache
import ad.cache.AdCacheLookup
import ad.cache.ErrorReporter
import ad.cache.AdRequestTracker
import ad.cache.AdReturnedCache
import ad.cache.AdStats
import ad.cache.AndroidVersionCheck
import ad.cache.BidFloorStore
import ad.cache.CacheAd
import ad.cache.FrequencyCapper
import ad.cache.NoticeSender
import ad.cache.PriceCalculator
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean

/**
 * adSizes keeps the order the Builder sorted it in. Its first entry picks the format for notices
 * and for unified cache lookups, and AdFormat.N is used for notices when the list is empty.
 */
class CrackleAdLoader(
    private val context: Context,
    private val adSizes: ArrayList<AdFormat>,
    private val adUnitId: String,
    private val nativeCallback: ((CrackleNativeAd) -> Unit)?,
    private val adViewCallback: ((CrackleAdView) -> Unit)?,
    private val listener: CrackleAdViewAdListener?,
) {
    /**
     * Set by destroy and never cleared. loadAd and both internal load methods check it and return
     * early once it is set.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * The ad last delivered to the caller. Before a new ad replaces it, releaseCurrentAd returns
     * the old one to the cache or destroys it.
     */
    private var currentAd: CacheAd? = null
    /**
     * Set only when notifyAdViewLoaded wraps a non-native cached ad in a CrackleAdView, so that
     * releaseCurrentAd can destroy that view's ad.
     */
    private var currentAdView: CrackleAdView? = null
    /**
     * Zero means no bid or floor was given. In that case the loads may compute an SSP price from
     * AdCache.adMeta instead.
     */
    private var bidPrice: Double = 0.0

    /**
     * These flags and the single AdLoaderHelper are shared by every loader instance in the
     * process.
     */
    companion object {
        internal val sdkInitialized = AtomicBoolean(false)
        internal val debugEnabled = AtomicBoolean(false)
        internal val adRequestHelper = AdLoaderHelper()
    }

    @Keep
    fun sendBidPrice(bidPrice: Double) {
        // Stores the caller's bid plus 0.01, so 1.50 becomes 1.51. Win notices report this value,
        // and cache lookups compare against it.
        this.bidPrice = bidPrice + 0.01
    }

    @Keep
    fun sendWinNotice() {
        // Falls back to AdFormat.N when no view sizes were configured, which is the native-only
        // case.
        val adFormat = adSizes.firstOrNull() ?: AdFormat.N
        NoticeSender.sendWinNotice(
            adFormat,
            adUnitId,
            bidPrice,
            currentAd,
        )
    }

    @Keep
    fun sendLossNotice() {
        // The overloads default the reason to LostToHigherBid and the winning price to 0.0, and
        // all of them end in the four-argument form.
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason) {
        sendLossNotice(bidLossReason, 0.0)
    }

    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        val ad = currentAd
        // A missing or expired ad is released and cleared before the notice is sent, so the notice
        // then carries null. A still-valid ad is passed along and cleared only afterwards.
        if (ad == null || ad.expiryTime <= System.currentTimeMillis()) {
            releaseCurrentAd()
            currentAd = null
        }

        val adFormat = adSizes.firstOrNull() ?: AdFormat.N
        NoticeSender.sendLossNotice(
            adFormat,
            adUnitId,
            winBidPrice,
            currentAd,
        )

        // After a loss the loader is finished: destroy marks it destroyed, so later loadAd calls
        // return without doing any work.
        currentAd = null
        destroy()
    }

    @Keep
    fun sfp(floorPrice: Double) {
        // The floor is stored under AdFormat.U().a and also replaces bidPrice, so later loads and
        // notices use the floor as their price.
        BidFloorStore.store(AdFormat.U().a, floorPrice)
        this.bidPrice = floorPrice
    }

    @Keep
    fun loadAd() {
        // On blocked Android versions, noFill is reported on the main thread and the loader's
        // state is left untouched.
        if (AndroidVersionCheck.isAndroidVersionBlocked()) {
            TaskExecutor.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }

        // Once the loader is destroyed, this returns silently without calling the listener.
        if (destroyed.get()) return

        // A bid below the stored floor for AdFormat.U().a is reported as noFill on the main
        // thread.
        if (BidFloorStore.isBelowFloor(AdFormat.U().a, bidPrice)) {
            TaskExecutor.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }

        try {
            // Nothing loads unless a native callback is set. When a view callback is also set, the
            // first sorted size drives the load; otherwise AdFormat.N is used.
            nativeCallback?.let { callback ->
                if (adViewCallback != null) {
                    // Both native and ad view callbacks are set
                    val adSize = adSizes.first()
                    val loadAction = AdLoaderCallback(this, callback, adViewCallback)
                    val adUnitInfo = AdCache.getAdUnitInfo(adSize, adUnitId)
                    loadAction.invoke(adUnitInfo)
                    AdStats.recordLaunchTime(adUnitInfo.b)
                } else {
                    // Only the native callback is set
                    val loadAction = AdLoaderRetryAction(this, callback)
                    val adUnitInfo = AdCache.getAdUnitInfo(AdFormat.N, adUnitId)
                    loadAction.invoke(adUnitInfo)
                    AdStats.recordLaunchTime(adUnitInfo.b)
                }
            }
        } catch (e: Throwable) {
            // Any throw from the lookup or the action is reported under LOAD_AD_LOADER_EXCEPTION
            // and does not reach the caller.
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "LOAD_AD_LOADER_EXCEPTION",
            )
        }
    }

    /**
     * Serves a banner or native ad on the unified path. It looks up a cached ad for
     * adSizes.first() at the current bidPrice and computes an SSP price; the cached ad wins only
     * if its eCpm is strictly above that price. A served ad may trigger a refill. Without a usable
     * cached ad, the method either reports noFill, when a request is already marked for adUnitId,
     * or starts a network load whose completion action carries the same callbacks.
     */
    internal fun loadUnifiedAd(
        onSuccess: (CrackleNativeAd) -> Unit,
        onFailure: (CrackleAdView) -> Unit,
        adUnitInfo: AdUnitInfo,
        adUnitId: String,
    ) {
        // Empty adSizes would make first() throw, so the call returns quietly instead.
        if (destroyed.get() || adSizes.isEmpty()) return

        try {
            val localBidPrice = this.bidPrice
            val cachedAd = AdCacheLookup.getBannerAdFromCache(adUnitInfo, localBidPrice, AdFormat.U(), adSizes.first())

            var sspBidPrice = 0.0
            // The SSP price is computed only when AdCache.config.g and adUnitInfo.bg are true and
            // no bid was given. For example, a lossPrice of 2.0 with bh of 0.25 gives 2.0 * 0.75 =
            // 1.5, so a cached ad needs an eCpm above 1.5. With no matching adMeta entry the price
            // stays 0.0, and any cached ad with a positive eCpm wins.
            if (AdCache.config.g && adUnitInfo.bg && this.bidPrice == 0.0) {
                val bidEntry = AdCache.adMeta.entries.firstOrNull { it.adUnitId == adUnitInfo.b }
                sspBidPrice = bidEntry?.lossPrice ?: 0.0
                sspBidPrice *= (1 - adUnitInfo.bh)
            }

            // Use the cached ad only when it beats the bid price
            if (cachedAd != null && sspBidPrice < cachedAd.crackleAd.eCpm) {
                // When getAndSetIsAdReturned reports this adUnitId as already returned, nothing is
                // delivered and the cached ad stays in the cache.
                if (AdReturnedCache.getAndSetIsAdReturned(adUnitId)) {
                    return
                }
                // The previous ad is released before the new one is recorded, so that a
                // still-valid earlier ad can go back into cachedAds.
                releaseCurrentAd()
                currentAd = cachedAd

                // The served ad leaves cachedAds. When its au is neither 0 nor 1 and it has a
                // request id, it is tracked in activeAds so releaseCurrentAd can later move it
                // back.
                AdCache.cachedAds.remove(cachedAd)
                if (cachedAd.adUnitInfo.au != 0 &&
                    cachedAd.adUnitInfo.au != 1 &&
                    cachedAd.adRequestId.isNotEmpty()
                ) {
                    AdCache.activeAds.add(cachedAd)
                }

                // The impression is counted for frequency capping when the ad is served, before
                // the main-thread callback runs.
                FrequencyCapper.recordImpression(cachedAd.adUnitInfo.l, cachedAd.adUnitInfo.b)
                TaskExecutor.runOnMainThread {
                    notifyAdViewLoaded(this, cachedAd, onSuccess, onFailure)
                }

                // For refreshable units, a new banner load with a fresh request id refills the
                // cache. This call's onSuccess and onFailure are not passed to it.
                if (AdCache.isRefreshable(adUnitInfo)) {
                    AdLoaderHelper.loadBannerAds(
                        context,
                        adSizes,
                        adUnitInfo,
                        AdRequestTracker.newRequestId(),
                        listener,
                        this.bidPrice,
                    )
                }
            } else {
                // When checkAndMarkRequested returns true, noFill is sent at most once, gated by
                // the same returned flag. Otherwise a load starts with adUnitId in the position
                // where the refill passes a new request id, and UnifiedAdLoadCompletedAction holds
                // this call's callbacks and inputs.
                if (AdRequestTracker.checkAndMarkRequested(adUnitId)) {
                    if (!AdReturnedCache.getAndSetIsAdReturned(adUnitId)) {
                        TaskExecutor.runOnMainThread {
                            notifyNoFillOnLoad(this)
                        }
                    }
                } else {
                    AdLoaderHelper.loadBannerAds(
                        context,
                        adSizes,
                        adUnitInfo,
                        adUnitId,
                        listener,
                        this.bidPrice,
                        true,
                        UnifiedAdLoadCompletedAction(
                            this,
                            onSuccess,
                            onFailure,
                            adUnitInfo,
                            adUnitId,
                        ),
                    )
                }
            }
        } catch (e: Throwable) {
            // Failures anywhere above are reported under LOAD_UNIFIED_AD_EXCEPTION and never
            // rethrown.
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "LOAD_UNIFIED_AD_EXCEPTION",
            )
        }
    }

    /**
     * Native counterpart of loadUnifiedAd, with the same steps: cache lookup for AdFormat.N, the
     * SSP price gate, the single-delivery guard, cache bookkeeping and an optional refill.
     * Otherwise it reports noFill or starts a network load completed by LoaderStartLambda. It does
     * not read adSizes and delivers only through onSuccess.
     */
    internal fun loadNativeAd(
        onSuccess: (CrackleNativeAd) -> Unit,
        adUnitInfo: AdUnitInfo,
        adUnitId: String,
    ) {
        if (destroyed.get()) return

        try {
            val cachedAd = AdCacheLookup.getAdFromCache(adUnitInfo, bidPrice, AdFormat.N)
            var sspBidPrice = 0.0
            // Same SSP price rule as the unified path, but it reads the bidPrice field directly
            // each time.
            if (AdCache.config.g && adUnitInfo.bg && bidPrice == 0.0) {
                val bidEntry = AdCache.adMeta.entries.firstOrNull { it.adUnitId == adUnitInfo.b }
                sspBidPrice = bidEntry?.lossPrice ?: 0.0
                sspBidPrice *= (1 - adUnitInfo.bh)
            }

            // Use the cached ad only when it beats the bid price
            if (cachedAd != null && sspBidPrice < cachedAd.crackleAd.eCpm) {
                if (AdReturnedCache.getAndSetIsAdReturned(adUnitId)) {
                    return
                }
                releaseCurrentAd()
                currentAd = cachedAd

                AdCache.cachedAds.remove(cachedAd)
                if (cachedAd.adUnitInfo.au != 0 &&
                    cachedAd.adUnitInfo.au != 1 &&
                    cachedAd.adRequestId.isNotEmpty()
                ) {
                    AdCache.activeAds.add(cachedAd)
                }

                FrequencyCapper.recordImpression(cachedAd.adUnitInfo.l, cachedAd.adUnitInfo.b)
                TaskExecutor.runOnMainThread {
                    notifyNativeLoaded(this, cachedAd, onSuccess)
                }

                if (AdCache.isRefreshable(adUnitInfo)) {
                    AdLoaderHelper.loadNativeAds(
                        context,
                        adUnitInfo,
                        AdRequestTracker.newRequestId(),
                        listener,
                        bidPrice,
                    )
                }
            } else {
                if (AdRequestTracker.checkAndMarkRequested(adUnitId)) {
                    if (!AdReturnedCache.getAndSetIsAdReturned(adUnitId)) {
                        TaskExecutor.runOnMainThread {
                            notifyNoFillOnError(this)
                        }
                    }
                } else {
                    AdLoaderHelper.loadNativeAds(
                        context,
                        adUnitInfo,
                        adUnitId,
                        listener,
                        bidPrice,
                        true,
                        LoaderStartLambda(this, onSuccess, adUnitInfo, adUnitId),
                    )
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "LOAD_NATIVE_AD_EXCEPTION",
            )
        }
    }

    @Keep
    fun destroy() {
        // getAndSet makes the release and reset run only on the first call, even when destroy is
        // called from several threads.
        if (destroyed.getAndSet(true)) return

        releaseCurrentAd()
        // After the reset, a later sendWinNotice reports 0.0 as the price.
        bidPrice = 0.0
    }

    /**
     * Either returns the current ad to the cache or destroys it, then clears both current fields.
     * The ad goes back only if its au is neither 0 nor 1, it has a request id, it has not expired,
     * and an activeAds entry with the same request id exists. Otherwise a native ad is destroyed
     * through the SSP registered under its ssp key, and any other ad through currentAdView. Errors
     * are reported, not thrown.
     */
    private fun releaseCurrentAd() {
        try {
            currentAd?.let { ad ->
                if (ad.adUnitInfo.au != 0 &&
                    ad.adUnitInfo.au != 1 &&
                    ad.adRequestId.isNotEmpty() &&
                    ad.expiryTime > System.currentTimeMillis()
                ) {
                    val existing = AdCache.activeAds.firstOrNull { it.adRequestId == ad.adRequestId }
                    if (existing != null) {
                        AdCache.activeAds.remove(existing)
                        AdCache.cachedAds.add(existing)
                        if (AdCache.cachedAds.size > 1) {
                            AdCache.cachedAds.sortWith(CachedAdComparator())
                        }
                        // The early return skips the destroy branch, because the ad now sits in
                        // cachedAds again.
                        currentAd = null
                        currentAdView = null
                        return
                    }
                }
                // If no SSP is registered under ad.ssp, the as? cast yields null and nothing is
                // destroyed.
                if (ad.ad is CrackleNativeAd) {
                    (AdCache.initializedSsps[ad.ssp] as? SSP)?.destroyNativeAd(ad.ad as CrackleNativeAd)
                } else {
                    currentAdView?.destroyCurrentAd()
                }
            }
            currentAd = null
            currentAdView = null
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "DESTROY_AD_LOADER_EXCEPTION",
            )
        }
    }

    /**
     * forNativeAd must be called before build, while forCrackleAdView is optional. The
     * one-argument constructor uses an empty adUnitId.
     */
    class Builder @Keep constructor(private val context: Context, private val adUnitId: String) {
        @Keep
        constructor(context: Context) : this(context, "")

        private val adSizesList = ArrayList<AdFormat>()
        private var nativeCallback: ((CrackleNativeAd) -> Unit)? = null
        private var adViewCallback: ((CrackleAdView) -> Unit)? = null
        private var listener: CrackleAdViewAdListener? = null

        @Keep
        fun withCrackleListener(crackleAdViewAdListener: CrackleAdViewAdListener): Builder {
            this.listener = crackleAdViewAdListener
            return this
        }

        @Keep
        fun forNativeAd(callback: (CrackleNativeAd) -> Unit): Builder {
            nativeCallback = callback
            return this
        }

        @Keep
        fun forCrackleAdView(callback: (CrackleAdView) -> Unit, vararg adSizes: AdSize): Builder {
            // At least one size is required, and the exception message comes from the
            // banner_ad_size_txt string resource.
            if (adSizes.isEmpty()) throw IllegalArgumentException(context.resources.getString(R.string.banner_ad_size_txt))
            adViewCallback = callback
            // The a values of these three formats are passed to RewardNetworkComparator, which
            // orders the mapped sizes.
            val price = listOf(
                AdFormat.LeU.a,
                AdFormat.AU(0, "").a,
                AdFormat.CU(0, 0).a,
            )
            // Sizes accumulate across calls, so calling forCrackleAdView twice appends both lists,
            // each sorted on its own.
            adSizesList.addAll(
                adSizes.map {
                    when (it) {
                        is AdSize.BANNER -> AdFormat.U()
                        is AdSize.BANNER.CollapsibleBanner -> AdFormat.U(it.position)
                        is AdSize.LARGE -> AdFormat.LU()
                        is AdSize.LARGE.CollapsibleLargeBanner -> AdFormat.LU(it.position)
                        is AdSize.RECTANGLE -> AdFormat.RU
                        is AdSize.LEADERBOARD -> AdFormat.LeU
                        is AdSize.InlineAdaptive -> AdFormat.AB(it.width, "inline")
                        is AdSize.AnchoredAdaptive -> AdFormat.AB(it.width, "anchored")
                        is AdSize.AnchoredAdaptive.CollapsibleAdaptive -> AdFormat.AB(
                            it.width,
                            it.position,
                        )

                        is AdSize.CUSTOM -> {
                            // A custom size that matches a standard one is folded into it: 320x50
                            // becomes U, 320x90 or 320x100 becomes LU, 300x250 becomes RU and
                            // 728x90 becomes LeU. A size such as 300x600 stays CU(300, 600).
                            val width = it.width
                            val height = it.height
                            when {
                                width == 320 && height == 50 -> AdFormat.U()
                                width == 320 && (height == 90 || height == 100) -> AdFormat.LU()
                                width == 300 && height == 250 -> AdFormat.RU
                                width == 728 && height == 90 -> AdFormat.LeU
                                else -> AdFormat.CU(width, height)
                            }
                        }
                    }
                }.sortedWith(RewardNetworkComparator(price.toMutableList())),
            )
            return this
        }

        @Keep
        fun build(): CrackleAdLoader {
            // CrackleSdk.initialize runs on every build with an empty completion block. It runs
            // before the native-callback check, so it still happens when build then throws.
            CrackleSdk.initialize(context) {
            }

            if (nativeCallback == null) {
                throw IllegalArgumentException(context.resources.getString(R.string.native_ad_error_txt))
            }
            return CrackleAdLoader(context, adSizesList, adUnitId, nativeCallback, adViewCallback, listener)
        }
    }

    /**
     * Reports the price first, then delivers the ad. The price comes from PriceCalculator when
     * AdCache.config.z is true and is 0.0 otherwise. A non-native ad is wrapped in a new
     * CrackleAdView, passed to onFailure and kept as currentAdView; a native ad goes to onSuccess.
     */
    private fun notifyAdViewLoaded(
        adLoader: CrackleAdLoader,
        cachedAd: CacheAd,
        onSuccess: (CrackleNativeAd) -> Unit,
        onFailure: (CrackleAdView) -> Unit,
    ) {
        adLoader.listener?.let { listener ->
            val price = if (AdCache.config.z) {
                PriceCalculator.calculatePrice(cachedAd, adLoader.bidPrice)
            } else {
                0.0
            }
            listener.onAdLoaded(price)
        }

        if (cachedAd.ad !is CrackleNativeAd) {
            val adView = CrackleAdView(adLoader.context)
            adView.ad = cachedAd
            adView.addCachedView(cachedAd)
            onFailure(adView)
            adLoader.currentAdView = adView
        } else {
            onSuccess(cachedAd.ad as CrackleNativeAd)
        }
    }

    /**
     * Uses the same price rule as notifyAdViewLoaded, then casts the ad to CrackleNativeAd and
     * passes it to onSuccess.
     */
    private fun notifyNativeLoaded(
        adLoader: CrackleAdLoader,
        cachedAd: CacheAd,
        onSuccess: (CrackleNativeAd) -> Unit,
    ) {
        adLoader.listener?.let { listener ->
            val price = if (AdCache.config.z) {
                PriceCalculator.calculatePrice(cachedAd, adLoader.bidPrice)
            } else {
                0.0
            }
            listener.onAdLoaded(price)
        }
        onSuccess(cachedAd.ad as CrackleNativeAd)
    }

    /**
     * Both noFill helpers send the same error, and both are posted to the main thread by their
     * callers.
     */
    private fun notifyNoFillOnLoad(adLoader: CrackleAdLoader) {
        adLoader.listener?.onAdFailedToLoad(AdErrors.noFill)
    }

    private fun notifyNoFillOnError(adLoader: CrackleAdLoader) {
        adLoader.listener?.onAdFailedToLoad(AdErrors.noFill)
    }
}
