/*
 * Wraps one mediated banner for a host app: the host sets a listener, an ad unit and sizes, then
 * calls loadAd. loadAd either serves a matching ad from the shared AdCache or asks the mediation
 * loader for a new one. A served ad reaches handleLoadedAd on the main thread, which replaces the
 * previous ad and notifies the listener, and getView then hands its view group to the host. Auto
 * refresh chains one-shot delayed reloads. destroy clears all per-view state once, and the loss
 * and win notices report the result of an outside auction through NoticeSender.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.MediationManager
import ad.cache.AdCacheLookup
import ad.cache.AdCache
import ad.cache.AdReturnedCache
import ad.cache.AdRequestTracker
import ad.cache.AdStats
import ad.cache.AdViewRegistry
import ad.cache.BidFloorStore
import ad.cache.AndroidVersionCheck
import ad.cache.CacheAd
import ad.cache.ErrorReporter
import ad.cache.FrequencyCapper
import ad.cache.NoOpCallback
import ad.cache.NoticeSender
import ad.cache.PriceCalculator
import app.ads.AdPriorityComparator
import ad.cache.CachedAdComparator
import app.ads.MediationLoader
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.Keep
import resources.R
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CrackleMediationAdView @Keep constructor(
    private val context: Context
) {
    /**
     * Filled by setAdSizes. Only the first entry selects the ad unit info and goes into notices,
     * while the whole list is passed to the loader. destroy empties it, which makes most later
     * calls return early.
     */
    val adFormats = CopyOnWriteArrayList<AdFormat>()
    private var adUnitId: String = ""
    /**
     * A value of zero means no price was set, which is the only case where requestAdUnit computes
     * a proactive floor.
     */
    private var bidPrice: Double = 0.0

    private var currentAd: CacheAd? = null
    private var adContainer: ViewGroup? = null

    private var listener: CrackleAdViewAdListener? = null

    /**
     * Stays true until the first ad is handled, so the first load always reaches onAdLoaded. It is
     * also handed to the loader as isFirstAdRequest.
     */
    private val firstLoad = AtomicBoolean(true)
    /**
     * Set once by destroy. After that, loadAd and requestAdUnit return without doing anything.
     */
    private val adDestroyed = AtomicBoolean(false)

    /**
     * Holds the one pending refresh task, so pauseAutoRefresh can cancel it.
     */
    private var refreshFuture: ScheduledFuture<*>? = null

    @Keep
    fun setListener(crackleAdViewAdListener: CrackleAdViewAdListener) {
        listener = crackleAdViewAdListener
    }

    @Keep
    fun setAdUnit(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    /**
     * Each call appends to adFormats rather than replacing it, and only the new batch is sorted.
     */
    @Keep
    fun setAdSizes(vararg adSizes: AdSize) {
        // The constructor arguments here only serve to build instances whose a values set the sort
        // order for AdPriorityComparator.
        val formatOrder = listOf(
            AdFormat.LeB.a,
            AdFormat.AB(0, "").a,
            AdFormat.CB(0, 0).a
        )
        adFormats.addAll(
            adSizes.map { size ->
                when (size) {
                    AdSize.BANNER -> AdFormat.B()
                    is AdSize.BANNER.CollapsibleBanner -> AdFormat.B(size.position)
                    AdSize.LARGE -> AdFormat.LB()
                    is AdSize.LARGE.CollapsibleLargeBanner -> AdFormat.LB(size.position)
                    AdSize.RECTANGLE -> AdFormat.RB
                    AdSize.LEADERBOARD -> AdFormat.LeB
                    is AdSize.InlineAdaptive -> AdFormat.AB(size.width, "inline")
                    is AdSize.AnchoredAdaptive -> AdFormat.AB(size.width, "anchored")
                    is AdSize.AnchoredAdaptive.CollapsibleAdaptive -> AdFormat.AB(size.width, size.position)
                    is AdSize.CUSTOM -> when {
                        // A custom size that matches a standard size collapses to that format, for
                        // example 320x100 becomes LB. Any other size, such as 300x600, becomes
                        // CB(300, 600).
                        size.width == 320 && size.height == 50 -> AdFormat.B()
                        size.width == 320 && (size.height == 90 || size.height == 100) -> AdFormat.LB()
                        size.width == 300 && size.height == 250 -> AdFormat.RB
                        size.width == 728 && size.height == 90 -> AdFormat.LeB
                        else -> AdFormat.CB(size.width, size.height)
                    }
                }
            }.sortedWith(AdPriorityComparator(formatOrder))
        )
    }

    @Keep
    fun sfp(floorPrice: Double) {
        BidFloorStore.store(AdFormat.B().a, floorPrice)
        bidPrice = floorPrice
    }

    @Keep
    fun loadAd() {
        CrackleSdk.initialize(context) {
        }

        if (AndroidVersionCheck.isAndroidVersionBlocked()) {
            TaskExecutor.runOnMainThread {
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
            return
        }
        if (adDestroyed.get()) return

        if (BidFloorStore.isBelowFloor(AdFormat.B().a, bidPrice)) {
            listener?.onAdFailedToLoad(AdErrors.noFill)
            return
        }
        if (adFormats.isEmpty()) {
            // An empty list means setAdSizes was never called or destroy has already cleared it.
            throw IllegalArgumentException(context.resources.getString(R.string.banner_ad_size_txt))
        }
        AdViewRegistry.addAdView(this)
        val adUnitInfo = AdCache.getAdUnitInfo(adFormats[0], adUnitId)
        // The request id is the current time in milliseconds, unique per request.
        val adRequestId = AdRequestTracker.newRequestId()
        requestAdUnit(adRequestId, adUnitInfo)
        AdStats.recordLaunchTime(adUnitInfo.b)
    }

    /**
     * Tries the cache before the network. Example: when config g and adUnitInfo.bg are set and
     * bidPrice is 0.0, a lossPrice of 2.0 with bh 0.25 gives a floor of 1.5. A cached ad with eCpm
     * 1.2 is then skipped and a fresh load starts. When no adMeta entry matches, the floor is 0.
     */
    internal fun requestAdUnit(adRequestId: String, adUnitInfo: AdUnitInfo) {
        if (adDestroyed.get() || adFormats.isEmpty()) return
        try {
            val cachedAd = AdCacheLookup.getBannerAdFromCache(
                adUnitInfo, bidPrice, AdFormat.B(), adFormats[0]
            )

            var proactiveFloor = 0.0
            if (AdCache.config.g && adUnitInfo.bg && bidPrice == 0.0) {
                proactiveFloor =
                    (AdCache.adMeta.entries.firstOrNull { it.adUnitId == adUnitInfo.b }
                        ?.lossPrice ?: 0.0) * (1 - adUnitInfo.bh)
            }

            if (cachedAd != null && proactiveFloor < cachedAd.crackleAd.eCpm) {
                // The cached ad is delivered only when the tracker reports this request id as not
                // yet answered.
                if (!AdReturnedCache.getAndSetIsAdReturned(adRequestId)) {
                    TaskExecutor.runOnMainThread {
                        handleLoadedAd(cachedAd)
                    }
                    // After serving from cache, a background load with a new request id may run
                    // with notifyOnFail false, so its failures never reach the listener.
                    if (AdCache.shouldRetryLoad(adUnitInfo)) {
                        bannerLoader.loadAd(
                            context = context,
                            adFormat = adFormats.toList(),
                            adUnitInfo = adUnitInfo,
                            adRequestId = AdRequestTracker.newRequestId(),
                            listener = listener,
                            price = bidPrice,
                            notifyOnFail = false
                        )
                    }
                }
            } else {
                // On the first pass for this id the loader runs and onAdLoadCompleted re-enters
                // with the same id, so the cache is checked again. On that second pass the id is
                // already marked, so with still no match the listener gets noFill unless the id
                // was already answered.
                if (!AdRequestTracker.checkAndMarkRequested(adRequestId)) {
                    bannerLoader.loadAd(
                        context = context,
                        adFormat = adFormats.toList(),
                        adUnitInfo = adUnitInfo,
                        adRequestId = adRequestId,
                        listener = listener,
                        price = bidPrice,
                        notifyOnFail = true,
                        isFirstAdRequest = firstLoad,
                        onAdLoadCompleted = { requestAdUnit(adRequestId, adUnitInfo) },
                        refreshAd = { }
                    )
                } else if (!AdReturnedCache.getAndSetIsAdReturned(adRequestId)) {
                    listener?.onAdFailedToLoad(AdErrors.noFill)
                }
            }
        } catch (e: Throwable) {
            // Errors are reported, not rethrown, so the listener receives no callback for that
            // request.
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "LOAD_AD_VIEW_EXCEPTION"
            )
        }
    }

    /**
     * Runs on the main thread. The previous ad is destroyed first so its view is detached before
     * currentAd is replaced. The new ad is removed from cachedAds so later cache lookups do not
     * hand it out again.
     */
    private fun handleLoadedAd(ad: CacheAd) {
        destroyCurrentAd()
        currentAd = ad
        AdCache.cachedAds.remove(ad)

        // Ads of types other than 0 and 1 that carry a request id can be reused later
        if (ad.adUnitInfo.au != 0 && ad.adUnitInfo.au != 1 && ad.adRequestId.isNotEmpty()) {
            AdCache.activeAds.add(ad)
        }

        if (adFormats.isNotEmpty())
            // Skipped once destroy has cleared adFormats.
            FrequencyCapper.recordImpression(ad.adUnitInfo.l, ad.adUnitInfo.b)

        // The first load always notifies. Later loads notify only while
        // MediationManager.pendingSspName is empty. getAndSet clears the flag on the first pass,
        // and the reported value is 0.0 unless config z is set.
        if (firstLoad.getAndSet(false) || MediationManager.pendingSspName.isEmpty()) {
            listener?.onAdLoaded(
                when (AdCache.config.z) {
                    true -> PriceCalculator.calculatePrice(ad, bidPrice)
                    false -> 0.0
                }
            )
        }
    }

    @Keep
    fun startAutoRefresh() {
        try {
            if (adFormats.isEmpty()) return

            if (AdViewRegistry.isAdViewTracked(this)) {
                return
            }

            val adUnitInfo = AdCache.getAdUnitInfo(adFormats[0], adUnitId)

            if (adUnitInfo.k == 0) {
                return
            }

            pauseAutoRefresh()
            // The delay is k times 1000 milliseconds, so a k of 30 waits 30000 ms.
            val delay = adUnitInfo.k * 1000L

            // The task runs on TaskExecutor.scheduler, so a refresh calls loadAd off the main
            // thread.
            refreshFuture = TaskExecutor.scheduler.schedule({
                refreshAd()
            }, delay, TimeUnit.MILLISECONDS)

        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "AD_VIEW_REFRESH_AD_EXCEPTION"
            )
        }
    }

    @Keep
    fun pauseAutoRefresh() {
        try {
            // cancel(false) does not interrupt a refresh that is already running.
            refreshFuture?.cancel(false)
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "PAUSE_REFRESH_AD_EXCEPTION"
            )
        }
    }

    private fun refreshAd() {
        loadAd()
        startAutoRefresh()
    }

    @Keep
    fun sendBidPrice(bidPrice: Double) {
        // Stores the bid plus 0.01, so a bid of 1.50 becomes 1.51 for later cache picks, loads and
        // win notices.
        this.bidPrice = bidPrice + 0.01
    }

    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    @Keep
    @JvmOverloads
    fun sendLossNotice(
        bidLossReason: BidLossReason = BidLossReason.LostToHigherBid,
        winBidPrice: Double = 0.0
    ) {
        // The || short-circuits on a null ad, so !! is reached only when an ad exists. An ad whose
        // expiryTime has passed is destroyed here, so the notice then carries a null cachedAd.
        if (currentAd == null || currentAd?.expiryTime!! <= System.currentTimeMillis()) {
            destroyCurrentAd()
            currentAd = null
        }
        if (adFormats.isEmpty()) return

        NoticeSender.sendLossNotice(
            adFormat = adFormats[0],
            adUnitId = adUnitId,
            price = winBidPrice,
            cachedAd = currentAd
        )
        currentAd = null
        // After a loss the whole view is destroyed and adDestroyed is set, so it cannot load
        // again.
        destroy()
    }

    @Keep
    fun sendWinNotice() {
        if (adFormats.isEmpty()) return
        // The price sent is bidPrice, which includes the 0.01 added by sendBidPrice.
        NoticeSender.sendWinNotice(
            adFormat = adFormats[0],
            adUnitId = adUnitId,
            price = bidPrice,
            cachedAd = currentAd
        )
    }

    @Keep
    fun getView(): View {
        return try {
            var getView = (currentAd?.ad as? List<*>)
                ?.firstOrNull() as? ViewGroup
            if (getView != null) {
                (getView.parent as? ViewGroup)?.removeView(getView)

                // Attribution is added only when config a is set and the ad's SSP is initialized
                // and reports attribution as enabled.
                if (AdCache.config.a) {
                    AdCache.initializedSsps[currentAd?.ssp]?.let { ssp: SSP? ->
                        if (ssp?.isAdAttributionEnabled() == true) {
                            NoOpCallback.addAttribution(
                                context, getView,
                                currentAd?.ssp ?: ""
                            )
                        }
                    }
                }
            } else {
                ErrorReporter.reportError(
                    "Returned empty view in mediation. " +
                            "ad = ${currentAd?.toString()}, " +
                            "ad?.ad = ${currentAd?.ad}, " +
                            "ad?.ssp = ${currentAd?.ssp}, " +
                            "ad?.ad as? List<*> = ${currentAd?.ad as? List<*>}, " +
                            "firstOrNull() = ${(currentAd?.ad as? List<*>)?.firstOrNull()}, " +
                            "firstOrNull() is ViewGroup = ${((currentAd?.ad as? List<*>)?.firstOrNull()) is ViewGroup}, " +
                            "isAdDestroyed = $adDestroyed, ",
                    "GET_VIEW_EXCEPTION"
                )
                // The host still receives a view, just an empty FrameLayout, after the diagnostics
                // are reported.
                getView = FrameLayout(context)
            }

            adContainer = getView
            getView

        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "ADD_AD_VIEW_EXCEPTION"
            )
            FrameLayout(context)
        }
    }

    @Keep
    fun destroy() {
        // Runs on the main thread because it touches views. The getAndSet makes every call after
        // the first return at once.
        TaskExecutor.runOnMainThread {
            if (adDestroyed.getAndSet(true)) return@runOnMainThread
            pauseAutoRefresh()
            AdViewRegistry.removeAdView(this)

            destroyCurrentAd()

            listener = null
            refreshFuture = null
            adFormats.clear()
            adUnitId = ""
            bidPrice = 0.0
        }
    }

    /**
     * An ad counts as reusable when au is not 0 or 1, it has a request id, and it has not expired.
     * A reusable ad found in activeAds goes back into cachedAds with its views left as they are.
     * Any other ad has its container detached and emptied, and its SSP destroys the last list
     * element.
     */
    private fun destroyCurrentAd() {
        try {
            currentAd?.let { currentAd ->
                val currentTime = System.currentTimeMillis()
                val isReusable = currentAd.adUnitInfo.au != 0 &&
                        currentAd.adUnitInfo.au != 1 &&
                        currentAd.adRequestId.isNotEmpty() && currentAd.expiryTime > currentTime

                if (isReusable) {
                    val reusableAd = AdCache.activeAds.firstOrNull {
                        it.adRequestId == currentAd.adRequestId
                    }
                    if (reusableAd != null) {
                        AdCache.activeAds.remove(reusableAd)
                        val recycledAds = AdCache.cachedAds
                        recycledAds.add(reusableAd)
                        // The list is re-sorted with CachedAdComparator so the returned ad takes
                        // its place among the other cached ads.
                        if (recycledAds.size > 1) {
                            recycledAds.sortWith(CachedAdComparator())
                        }
                        this.currentAd = null
                        adContainer = null
                        return
                    }
                }

                val ssp = AdCache.initializedSsps[currentAd.ssp]
                (this.adContainer?.parent as? ViewGroup)?.removeView(this.adContainer)
                this.adContainer?.removeAllViews()

                (currentAd.ad as? List<*>)?.lastOrNull()?.let {
                    ssp?.destroyBannerAd(it)
                    adContainer?.let { NoOpCallback.removeAttribution(it) }
                }

                adContainer = null
            }

            currentAd = null
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "DESTROY_AD_VIEW_EXCEPTION"
            )
        }
    }

    companion object {
        /**
         * A single loader object shared by every instance.
         */
        internal val bannerLoader = MediationLoader
        internal val initialized = AtomicBoolean(false)
    }
}
