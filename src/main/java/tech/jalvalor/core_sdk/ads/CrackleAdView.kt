/*
 * Implements a banner view that fills itself either from the shared AdCache or by asking
 * AdViewLoader for new ads. loadAd checks OS support, destruction and the stored bid floor, then
 * requestAd weighs a cached ad's eCpm against a loss-price estimate to choose between showing the
 * cached ad and making a network request. A cached ad goes through handleLoadedAd, which takes it
 * out of AdCache.cachedAds, attaches its view and notifies the listener. setAdSizes must run
 * before loadAd, because the first entry of the sorted adFormats drives ad unit lookup, refresh
 * timing and the win or loss notices. destroy is one-way: once adDestroyed is set, loadAd and
 * requestAd return without doing anything.
 */
package tech.jalvalor.core_sdk.ads

import app.ads.AdViewRefreshAction
import ad.cache.CachedAdComparator
import app.ads.AdViewLoader
import app.ads.NoOpAction
import app.ads.PriorityComparator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.Keep
import ad.cache.AdCacheLookup
import ad.cache.AdRequestTracker
import ad.cache.AdReturnedCache
import ad.cache.AdStats
import ad.cache.AdCache
import ad.cache.AdViewRegistry
import ad.cache.AndroidVersionCheck
import ad.cache.BidFloorStore
import ad.cache.CacheAd
import ad.cache.ErrorReporter
import ad.cache.FrequencyCapper
import ad.cache.NoOpCallback
import ad.cache.NoticeSender
import ad.cache.PriceCalculator
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.BidLossReason
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every constructor calls initSdk, so the SDK initialization is started whether the view is
 * inflated from XML or created in code.
 */
class CrackleAdView : FrameLayout {

    @Keep
    constructor(context: Context) : super(context) {
        initSdk()
    }

    @Keep
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initSdk()
    }

    @Keep
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initSdk()
    }

    private var listener: CrackleAdViewAdListener? = null
    /**
     * Holds the pending auto-refresh task so that pauseAutoRefresh can cancel it and
     * startAutoRefresh can replace it.
     */
    private var refreshTask: ScheduledFuture<*>? = null
    /**
     * 0.0 means no bid or floor has been given; requestAd only computes a loss-price estimate
     * while the value is still 0.0.
     */
    private var bidPrice: Double = 0.0
    /**
     * Kept in priority order by setAdSizes; element 0 is the format used for lookups and notices.
     */
    internal val adFormats = CopyOnWriteArrayList<AdFormat>()
    internal var adUnitId: String = ""
    /**
     * Stays true until the first ad is delivered through handleLoadedAd; it is also handed to
     * AdViewLoader.requestAds.
     */
    private val firstLoad = AtomicBoolean(true)
    private val adDestroyed = AtomicBoolean(false)

    /**
     * The CacheAd currently shown; handleLoadedAd sets it, and destroyCurrentAd and sendLossNotice
     * clear it.
     */
    internal var ad: CacheAd? = null

    /**
     * Replaces the current children with the first element of the cached ad's list, if that
     * element is a ViewGroup; any exception is reported instead of thrown.
     */
    internal fun addCachedView(cacheAd: CacheAd) {
        runCatching {
            removeAllViews()
            val view = (cacheAd.ad as? List<*>)?.firstOrNull() as? ViewGroup
            if (view != null) {
                (view.parent as? ViewGroup)?.removeView(view)

                // Attribution is added only when config.a is on and the ad's SSP has been
                // initialized and reports attribution as enabled.
                if (AdCache.config.a) {
                    AdCache.initializedSsps[cacheAd.ssp]?.let { ssp ->
                        if (ssp.isAdAttributionEnabled()) {
                            NoOpCallback.addAttribution(context, this, cacheAd.ssp)
                        }
                    }
                }

                // Reuses the view's existing FrameLayout params when they have that type,
                // otherwise creates WRAP_CONTENT params, so the ad is centered in either case.
                val params = (layoutParams as? LayoutParams) ?: LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.CENTER
                layoutParams = params
            } else {
                // The diagnostic string reads the view's ad field, not the cacheAd parameter;
                // handleLoadedAd assigns the field before calling here, so the two match on that
                // path.
                val errorMessage = "Returned empty view " +
                        "ad = $ad, " +
                        "ad?.ad = ${ad?.ad}, " +
                        "ad?.ssp = ${ad?.ssp}, " +
                        "ad?.ad as? List<*> = ${ad?.ad as? List<*>}, " +
                        "firstOrNull() = ${(ad?.ad as? List<*>)?.firstOrNull()}, " +
                        "firstOrNull() is ViewGroup = ${(ad?.ad as? List<*>)?.firstOrNull() is ViewGroup}, " +
                        "isAdDestroyed = $adDestroyed, "
                ErrorReporter.reportError(errorMessage, "GET_VIEW_EXCEPTION")
            }
            // When no usable view was found, an empty FrameLayout is added as a placeholder.
            addView(view ?: FrameLayout(context))
        }.onFailure {
            ErrorReporter.reportError(it.stackTraceToString(), "ADD_AD_VIEW_EXCEPTION")
        }
    }

    /**
     * Chooses between showing a cached ad and requesting new ones; it returns early after destroy
     * or when no sizes are set, and reports any exception instead of throwing.
     */
    internal fun requestAd(adRequestId: String, adUnitInfo: AdUnitInfo) {
        if (adDestroyed.get()) {
            return
        }
        if (adFormats.isEmpty()) {
            return
        }
        runCatching {
            val cachedAd = AdCacheLookup.getBannerAdFromCache(
                adUnitInfo,
                bidPrice,
                AdFormat.B(),
                adFormats[0]
            )

            // Get highest different bid
            val highestDiffBid = if (AdCache.config.g && adUnitInfo.bg && bidPrice == 0.0) {
                // The estimate is lossPrice times (1 - bh) for the matching adMeta entry; for
                // example lossPrice 2.0 with bh 0.1 gives 1.8. With no matching entry the result
                // is 0.0.
                AdCache.adMeta.entries.find {
                    it.adUnitId == adUnitInfo.b
                }?.lossPrice?.times(1 - adUnitInfo.bh) ?: 0.0
            } else {
                0.0
            }

            when {
                // A network request wins when there is no cached ad or when the estimate is at
                // least the cached eCpm. With an estimate of 1.8, a cached ad at 1.5 is skipped
                // and one at 2.0 is used; with 0.0, only a cached eCpm of 0 or less is skipped.
                cachedAd == null || highestDiffBid >= cachedAd.crackleAd.eCpm -> {
                    // A fresh request is made only when the tracker returns false for this id.
                    // Otherwise the listener gets a no-fill, but only if no ad has been returned
                    // for that id yet.
                    if (!AdRequestTracker.checkAndMarkRequested(adRequestId)) {
                        AdViewLoader.requestAds(
                            context,
                            adFormats.toMutableList(),
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            true,
                            firstLoad,
                            AdViewRefreshAction(this, adUnitInfo, adRequestId),
                            NoOpAction
                        )
                    } else if (!AdReturnedCache.getIsAdReturned(adRequestId)) {
                        TaskExecutor.runOnMainThread {
                            notifyNoFillOnError(this)
                        }
                    }
                }
                else -> {
                    // The cached ad is shown only if no ad has already been returned for this
                    // request id, which avoids a second delivery.
                    if (!AdReturnedCache.getIsAdReturned(adRequestId)) {
                        TaskExecutor.runOnMainThread {
                            handleLoadedAd(this, cachedAd)
                        }
                        // After a cached ad is used, a refreshable unit starts a request with a
                        // new id while the cached ad is being shown; the cached ad itself is
                        // posted to the main thread and not awaited.
                        if (AdCache.isRefreshable(adUnitInfo)) {
                            AdViewLoader.requestAds(
                                context,
                                adFormats.toMutableList(),
                                adUnitInfo,
                                AdRequestTracker.newRequestId(),
                                listener,
                                bidPrice
                            )
                        }
                    }
                }
            }
        }.onFailure {
            ErrorReporter.reportError(it.stackTraceToString(), "LOAD_AD_VIEW_EXCEPTION")
        }
    }

    companion object {
        /**
         * Shared by every CrackleAdView instance.
         */
        internal val adLoader = AdViewLoader()
        internal val initialized: AtomicBoolean = AtomicBoolean(false)

        private fun performInitialization() {
            // Nothing to do once the SDK is initialized
        }

        /**
         * Order matters here: the old ad is released before the new one is assigned, and the new
         * one is taken out of cachedAds so no other view can pick it up.
         */
        private fun handleLoadedAd(adView: CrackleAdView, cachedAd: CacheAd) {
            // Clear the previous ad
            adView.destroyCurrentAd()
            adView.ad = cachedAd
            AdCache.cachedAds.remove(cachedAd)
            // Mark as claimed when auto un-claiming is configured
            if (cachedAd.adUnitInfo.au != 0 && cachedAd.adUnitInfo.au != 1 &&
                cachedAd.adRequestId.isNotEmpty()
            ) {
                AdCache.activeAds.add(cachedAd)
            }
            // The impression is recorded with the unit's l and b values before the view is
            // attached and the listener is called.
            FrequencyCapper.recordImpression(cachedAd.adUnitInfo.l, cachedAd.adUnitInfo.b)
            adView.addCachedView(cachedAd)
            when {
                // getAndSet runs first, so firstLoad is cleared on the first delivery; later
                // deliveries call onAdLoaded only while MediationManager.pendingSspName is empty.
                adView.firstLoad.getAndSet(false) || MediationManager.pendingSspName.isEmpty() -> {
                    // The reported price comes from PriceCalculator only when config.z is on;
                    // otherwise the listener receives 0.0.
                    adView.listener?.onAdLoaded(
                        if (AdCache.config.z) {
                            PriceCalculator.calculatePrice(cachedAd, adView.bidPrice)
                        } else {
                            0.0
                        }
                    )
                }
                else -> Unit
            }
        }

        /**
         * Called from loadAd on the main thread when the Android version check blocks ads.
         */
        private fun notifyNoFillUnsupported(adView: CrackleAdView) {
            adView.listener?.onAdFailedToLoad(AdErrors.noFill)
        }

        private fun notifyNoFillBelowFloor(adView: CrackleAdView) {
            adView.listener?.onAdFailedToLoad(AdErrors.noFill)
        }

        private fun notifyNoFillOnError(adView: CrackleAdView) {
            adView.listener?.onAdFailedToLoad(AdErrors.noFill)
        }

        /**
         * Runs when the scheduled task fires: it loads a new ad and then schedules the next
         * refresh, so refreshes keep chaining until paused or destroyed.
         */
        private fun refresh(adView: CrackleAdView) {
            adView.loadAd()
            adView.startAutoRefresh()
        }
    }

    /**
     * Destroy the banner ad.
     * Set all resources to nulls to stop the ad from loading or being shown.
     */
    @Keep
    fun destroy() {
        // Teardown is posted to the main thread, so the fields are cleared only after the posted
        // block runs, not when destroy returns.
        TaskExecutor.runOnMainThread {
            // getAndSet makes teardown run once; a second destroy finds the flag already true and
            // does nothing.
            if (adDestroyed.getAndSet(true)) {
                return@runOnMainThread
            }
            // The pending refresh is cancelled first so that a scheduled refresh cannot reload the
            // view while it is being cleared.
            pauseAutoRefresh()
            AdViewRegistry.removeAdView(this)
            destroyCurrentAd()
            listener = null
            refreshTask = null
            adFormats.clear()
            adUnitId = ""
            bidPrice = 0.0
        }
    }

    private fun initSdk() {
        CrackleSdk.initialize(context) {
            performInitialization()
        }
    }

    /**
     * Load ad into this ad view
     */
    @Keep
    fun loadAd() {
        // Each early exit reports a no-fill on the main thread, except the destroyed case, which
        // returns silently.
        if (AndroidVersionCheck.isAndroidVersionBlocked()) {
            TaskExecutor.runOnMainThread {
                notifyNoFillUnsupported(this)
            }
            return
        }
        if (adDestroyed.get()) {
            return
        }
        // Check the sfp stored in store
        if (BidFloorStore.isBelowFloor(AdFormat.B().a, bidPrice)
        ) {
            // The floor check runs before the size check, so a view below the floor reports a
            // no-fill even when no sizes are set.
            TaskExecutor.runOnMainThread {
                notifyNoFillBelowFloor(this)
            }
            return
        }
        // This exception is not caught here, so it reaches the caller of loadAd when setAdSizes
        // has not been called.
        if (adFormats.isEmpty()) {
            throw IllegalArgumentException(context.resources.getString(R.string.banner_ad_size_txt))
        }
        // The view is registered before the request; startAutoRefresh returns early for any view
        // the registry reports as tracked.
        AdViewRegistry.addAdView(this)
        val adUnitInfo = AdCache.getAdUnitInfo(adFormats[0], adUnitId)
        // The request id is the current time in milliseconds as a string, unique per request.
        requestAd(AdRequestTracker.newRequestId(), adUnitInfo)
        AdStats.recordLaunchTime(adUnitInfo.b)
    }

    /**
     * Pause Auto Refresh
     */
    @Keep
    fun pauseAutoRefresh() {
        runCatching {
            // cancel(false) does not interrupt a refresh that is already running; it only stops
            // one that has not started.
            refreshTask?.cancel(false)
        }.onFailure {
            ErrorReporter.reportError(it.stackTraceToString(), "PAUSE_REFRESH_AD_EXCEPTION")
        }
    }

    /**
     * Send Bid price of ad to SDK.
     * This will be used for getting next ad with higher bid price
     *
     * @param bidPrice - bidPrice received from elsewhere
     */
    @Keep
    fun sendBidPrice(bidPrice: Double) {
        // Stores one cent above the given bid, for example 1.50 becomes 1.51; this value is the
        // bidPrice passed to cache lookups, requests and win notices.
        this.bidPrice = bidPrice + 0.01
    }

    /**
     * Send loss notice to SDK.
     */
    @Keep
    fun sendLossNotice() {
        // Uses a winning price of 0.0.
        sendLossNotice(BidLossReason.LostToHigherBid, 0.0)
    }

    /**
     * Send win notice to SDK.
     */
    @Keep
    fun sendWinNotice() {
        // Without sizes there is no format to report, so nothing is sent.
        if (adFormats.isEmpty()) {
            return
        }
        NoticeSender.sendWinNotice(adFormats[0], adUnitId, bidPrice, ad)
    }

    /**
     * Set ad sizes [adSizes], ordered by format priority.
     */
    @Keep
    fun setAdSizes(vararg adSizes: AdSize) {
        // The a values of LeB, AB and CB, in that order, are given to PriorityComparator to rank
        // the mapped formats.
        val typePriority = listOf(
            AdFormat.LeB.a,
            AdFormat.AB(0, "").a,
            AdFormat.CB(0, 0).a
        )

        // CUSTOM sizes that match a fixed size reuse that size's format. For example, 320x100 maps
        // to LB() like LARGE, and 400x60 falls through to CB(400, 60).
        val adFormatList = adSizes.map { adSize ->
            when (adSize) {
                AdSize.BANNER -> AdFormat.B()
                is AdSize.BANNER.CollapsibleBanner -> AdFormat.B(adSize.position)
                AdSize.LARGE -> {
                    AdFormat.LB()
                }
                is AdSize.LARGE.CollapsibleLargeBanner -> AdFormat.LB(adSize.position)
                AdSize.RECTANGLE -> AdFormat.RB
                AdSize.LEADERBOARD -> AdFormat.LeB
                is AdSize.InlineAdaptive -> AdFormat.AB(adSize.width, "inline")
                is AdSize.AnchoredAdaptive -> {
                    AdFormat.AB(adSize.width, "anchored")
                }
                is AdSize.AnchoredAdaptive.CollapsibleAdaptive -> {
                    AdFormat.AB(
                        adSize.width,
                        "anchored",
                        adSize.position
                    )
                }
                is AdSize.CUSTOM -> {
                    when {
                        adSize.width == 320 && adSize.height == 50 -> {
                            AdFormat.B()
                        }
                        adSize.width == 320 &&
                                (adSize.height == 90 || adSize.height == 100) -> {
                            AdFormat.LB()
                        }
                        adSize.width == 300 && adSize.height == 250 -> {
                            AdFormat.RB
                        }
                        adSize.width == 728 && adSize.height == 90 -> {
                            AdFormat.LeB
                        }
                        else -> {
                            AdFormat.CB(
                                adSize.width,
                                adSize.height
                            )
                        }
                    }
                }
            }
        }

        val priorityAdFormats = adFormatList.sortedWith(PriorityComparator(typePriority))
        // Each call appends to adFormats, so formats from earlier calls stay in front of the new
        // ones.
        adFormats.addAll(priorityAdFormats)
    }

    /**
     * Set main ad unit.
     *
     * @param adUnitId - Main ad unit to get ad from
     */
    @Keep
    fun setAdUnit(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    /**
     * Set ad listener
     *
     * @param crackleAdViewAdListener - CrackleAdViewAdListener for Ad events
     */
    @Keep
    fun setListener(crackleAdViewAdListener: CrackleAdViewAdListener) {
        listener = crackleAdViewAdListener
    }

    /**
     * Set bid floor
     * @param floorPrice - Price to be set
     */
    @Keep
    fun sfp(floorPrice: Double) {
        // The floor is stored under AdFormat.B().a, which is the key loadAd later checks, and
        // becomes the bidPrice without the 0.01 added by sendBidPrice.
        BidFloorStore.store(AdFormat.B().a, floorPrice)
        bidPrice = floorPrice
    }

    /**
     * Start Auto Refresh
     */
    @Keep
    fun startAutoRefresh() {
        runCatching {
            // Because runCatching is inline, these returns leave startAutoRefresh without
            // scheduling anything.
            if (adFormats.isEmpty()) {
                return
            }
            if (AdViewRegistry.isAdViewTracked(this)) {
                return
            }
            val adUnitInfo = AdCache.getAdUnitInfo(adFormats[0], adUnitId)
            // A k of 0 turns auto refresh off for the unit; otherwise the delay is k times 1000
            // milliseconds, for example k = 30 gives 30000 ms.
            if (adUnitInfo.k == 0) {
                return
            }
            // Any earlier task is cancelled before a new one is scheduled, so repeated calls leave
            // a single pending refresh.
            pauseAutoRefresh()
            refreshTask = TaskExecutor.scheduler.schedule(
                { refresh(this) }, adUnitInfo.k * 1000L, TimeUnit.MILLISECONDS
            )
        }.onFailure {
            ErrorReporter.reportError(it.stackTraceToString(), "AD_VIEW_REFRESH_AD_EXCEPTION")
        }
    }

    /**
     * Destroy banner ad
     */
    internal fun destroyCurrentAd() {
        // Either returns a claimed, unexpired ad to the cache for reuse or destroys it through its
        // SSP; in both cases the field is cleared and the views are removed.
        runCatching {
            ad?.apply {
                // A claimed ad that has not expired goes back to the cache instead of being destroyed
                if (adUnitInfo.au != 0 &&
                    adUnitInfo.au != 1 &&
                    adRequestId.isNotEmpty() &&
                    expiryTime > System.currentTimeMillis()
                ) {
                    // The ad found in activeAds is moved back into cachedAds, and the list is
                    // re-sorted with CachedAdComparator once it has more than one entry.
                    AdCache.activeAds.firstOrNull {
                        it.adRequestId == adRequestId
                    }?.let { unClaimAd ->
                        AdCache.activeAds.remove(unClaimAd)
                        AdCache.cachedAds.add(unClaimAd)
                        if (AdCache.cachedAds.size > 1) {
                            AdCache.cachedAds.sortWith(CachedAdComparator())
                        }
                        // Inside apply, a bare `ad` means the CacheAd's own field, so the view's
                        // field must be named through this@CrackleAdView; the return that follows
                        // leaves destroyCurrentAd, since runCatching is inline.
                        this@CrackleAdView.ad = null
                        removeAllViews()
                        return
                    }
                }

                // Destruction uses the last element of the ad list, while addCachedView shows the
                // first element; the SSP call and the attribution removal happen only when the
                // list has an element.
                val sspAd = AdCache.initializedSsps[ssp]
                (ad as? List<*>)?.lastOrNull()?.let { bannerAd ->
                    sspAd?.destroyBannerAd(bannerAd)
                    NoOpCallback.removeAttribution(this@CrackleAdView)
                }
            }
            // Reached when there was no ad, when the ad does not qualify for un-claiming, or when
            // no matching active entry was found.
            ad = null
            removeAllViews()
        }.onFailure {
            ErrorReporter.reportError(it.stackTraceToString(), "DESTROY_AD_VIEW_EXCEPTION")
        }
    }

    /**
     * Send loss notice to SDK.
     *
     * @param winBidPrice - Bid price that win in an auction
     */
    @Keep
    fun sendLossNotice(winBidPrice: Double) {
        // Uses BidLossReason.LostToHigherBid with the given winning price.
        sendLossNotice(BidLossReason.LostToHigherBid, winBidPrice)
    }

    /**
     * Send loss notice to SDK.
     *
     * @param bidLossReason - Reason for losing the auction
     */
    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason) {
        // Uses a winning price of 0.0 with the given reason.
        sendLossNotice(bidLossReason, 0.0)
    }

    /**
     * Send loss notice to SDK.
     *
     * @param bidLossReason - Reason for losing the auction
     * @param winBidPrice - Bid price that win in an auction
     */
    @Keep
    fun sendLossNotice(bidLossReason: BidLossReason, winBidPrice: Double) {
        val currentAd = ad
        // A missing or expired ad is released before the notice, so the notice then carries a null
        // ad.
        if (currentAd == null || currentAd.expiryTime <= System.currentTimeMillis()) {
            destroyCurrentAd()
            ad = null
        }
        if (adFormats.isEmpty()) {
            return
        }
        // The notice is sent with the first format, the ad unit id, the winning price and whatever
        // ad is still held.
        NoticeSender.sendLossNotice(adFormats[0], adUnitId, winBidPrice, ad)
        ad = null
        // After a loss the view is fully destroyed, so later loadAd calls return early. Because ad
        // is already null here, the destroyCurrentAd call inside destroy only removes the views.
        destroy()
    }
}
