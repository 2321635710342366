/*
 * Drives a banner ad request through a chain of ad networks. requestAds applies the frequency cap,
 * selectSspAds filters and ranks the initialized SSPs and starts either a bid round or a waterfall
 * step, loadSspAdUnit picks a unit ID and either bids or loads, and loadSspAd hands the call to
 * the SSP. Failures and timeouts come back through retryWithFallback, which moves the waterfall on
 * or falls back to the carried bid, and through loadWithSequence and dispatchAdResult, which end a
 * round with an in-house attempt, a delayed retry and the completion callback. Every step passes
 * the same long parameter set along, with two shared AtomicBoolean flags: isFirstAdRequest for the
 * request, and a per-load completion flag shared by the timeout task and AdViewListenerWrapper.
 * The main steps catch Throwable, report it and release a bid caller through onAdLoadCompleted.
 */
package app.ads

import ad.cache.AdRequestTracker
import ad.cache.getSspList
import ad.cache.FullScreenParallelTracker
import ad.cache.getAddOnAdUnits
import ad.cache.getFloorPriceAdUnit
import ad.cache.isFloorPriceAdUnitAvailable
import ad.cache.pickInHouseInfo
import android.content.Context
import ad.cache.AdReturnedCache
import ad.cache.AdCacheLookup
import ad.cache.AdSource
import ad.cache.AdStats
import ad.cache.AdCache
import ad.cache.BidRequester
import ad.cache.ErrorReporter
import ad.cache.FrequencyCapper
import ad.cache.FrequencyCaps
import ad.cache.PriceCalculator
import ad.cache.clearBidForSsp
import ad.cache.isBidValid
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Declares no fields, so every value a step needs travels in its parameters, and state shared
 * across calls lives in the flags passed in and in the ad.cache objects.
 */
class AdViewLoader {

    companion object {

        /**
         * Re-enters selectSspAds with adIndex one higher and everything else unchanged.
         * selectSspAds schedules this only while adIndex is below 1, so an empty candidate list is
         * retried once. The value named tmoutAttempt here is the one selectSspAds passed from its
         * own suAttempt, and it goes back into that same slot.
         */
        @JvmStatic
        fun retryLoad(
            adLoader: AdViewLoader,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            adListener: CrackleAdViewAdListener?,
            floorPrice: Double,
            isBid: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            adIndex: Int,
            maxIndex: Int,
            crackleInAppBid: AdRequestInfo,
            refresh: Boolean,
            adsError: AdsError,
            tmoutAttempt: Int
        ) {
            adLoader.selectSspAds(
                context,
                adFormat,
                adUnitInfo,
                adRequestId,
                adListener,
                floorPrice,
                isBid,
                isFirstAdRequest,
                onAdLoadCompleted,
                refreshAd,
                adIndex + 1,
                maxIndex,
                crackleInAppBid,
                refresh,
                adsError,
                tmoutAttempt
            )
        }

        /**
         * Arms the timeout for one SSP load and returns the listener wrapper that is handed to the
         * SSP. The completionFlag created here goes both to the delayed task and to the wrapper,
         * so the two see the same state for this load.
         */
        @JvmStatic
        internal fun startAdRequest(
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            adListener: CrackleAdViewAdListener?,
            floorPrice: Double,
            isBid: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            adIndex: Int,
            maxIndex: Int,
            tmoutAttempt: Int,
            crackleInAppBid: AdRequestInfo,
            refresh: Boolean,
            sspSequence: String,
            suAttempt: Int,
            requestTime: Long,
            inHouseInfo: InHouseInfo?
        ): AdViewListenerWrapper {
            val completionFlag = AtomicBoolean(false)
            try {
                // Timeouts apply only to bid requests with a non-zero adUnitInfo.aq, which is used
                // as the delay, and never to in-house loads. An in-house attempt started from
                // dispatchAdResult therefore cannot trigger another dispatch by timer.
                if (isBid && adUnitInfo.aq != 0L && inHouseInfo == null) {
                    // With t == 1 a timeout moves the chain on through retryWithFallback. With
                    // parallel loads only the load at adIndex 0 is timed, and its timeout goes
                    // straight to dispatchAdResult.
                    if (adUnitInfo.t == 1) {
                        TaskExecutor.runBackgroundTaskWithDelay(
                            { forwardAdStatusCheck(completionFlag, sspName, context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice, isBid, isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex, tmoutAttempt, crackleInAppBid, refresh, sspSequence, suAttempt, inHouseInfo) },
                            adUnitInfo.aq
                        )
                    } else if (adIndex == 0) {
                        TaskExecutor.runBackgroundTaskWithDelay(
                            { dispatchIfNotReturned(adRequestId, completionFlag, context, adFormat, adUnitInfo, adListener, floorPrice, isBid, isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex, tmoutAttempt, crackleInAppBid, refresh, sspSequence, suAttempt, inHouseInfo) },
                            adUnitInfo.aq
                        )
                    }
                }
            } catch (e: Throwable) {
                // Each catch in this file reports with its own code string, which tells the
                // methods apart in the reports.
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "4"
                )
                // Unlike the other handlers, this one calls onAdLoadCompleted even when isBid is
                // false, and the wrapper is still returned afterwards.
                onAdLoadCompleted()
            }
            return AdViewListenerWrapper(
                adRequestId, crackleInAppBid, sspName, isBid,
                onAdLoadCompleted, completionFlag, adUnitInfo, requestTime,
                context, adFormat, adListener, floorPrice, isFirstAdRequest, refreshAd,
                adIndex, maxIndex, tmoutAttempt, refresh, sspSequence, suAttempt, inHouseInfo
            )
        }

        /**
         * Entry point for a new request. The defaults give a non-bid request with a fresh ID, a
         * first-request flag that is already false and no-op callbacks. The load itself is left to
         * the AdViewLoadAction handed to FrequencyCapper, with AdViewInternalErrorAction as its
         * other outcome; which of the two runs is decided there.
         */
        @JvmStatic
        fun requestAds(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String = AdRequestTracker.newRequestId(),
            adListener: CrackleAdViewAdListener? = null,
            floorPrice: Double = 0.0,
            isBid: Boolean = false,
            isFirstAdRequest: AtomicBoolean = AtomicBoolean(false),
            onAdLoadCompleted: () -> Unit = {},
            refreshAd: () -> Unit = {},
            adIndex: Int = 0
        ) {
            try {
                // With no format there is nothing to load, but a bid caller is still released
                // through onAdLoadCompleted.
                if (adFormat.isEmpty()) {
                    if (isBid) onAdLoadCompleted()
                    return
                }
                val isInitialized = CrackleAdView.initialized
                FrequencyCapper.checkFrequencyCap(
                    adUnitInfo,
                    adListener,
                    null,
                    isBid,
                    isInitialized,
                    AdViewLoadAction(context, adFormat, adUnitInfo, adListener, floorPrice, onAdLoadCompleted, refreshAd, adIndex),
                    AdViewInternalErrorAction(context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice, isBid, isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex)
                )
                // The request is counted after the cap check, whichever action that check chose.
                AdStats.recordRequest(adUnitInfo.b)
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "1"
                )
                if (isBid) onAdLoadCompleted()
            }
        }

        /**
         * Starts a completely new request instead of continuing the old one: a new request ID, a
         * copied format list, and default isBid, flag and callbacks, so the retry never calls the
         * original onAdLoadCompleted or refreshAd. adIndex is set one above the value given, which
         * dispatchAdResult passes as suAttempt. For example, suAttempt 0 starts the retry at
         * adIndex 1.
         */
        @JvmStatic
        private fun retryRequestAds(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adListener: CrackleAdViewAdListener?,
            floorPrice: Double,
            adIndex: Int
        ) {
            val copy = adFormat.toMutableList()
            requestAds(
                context,
                copy,
                adUnitInfo,
                AdRequestTracker.newRequestId(),
                adListener = adListener,
                floorPrice = floorPrice,
                adIndex = adIndex + 1
            )
        }

        /**
         * Ends a round in which no SSP delivered. It first tries an in-house ad; otherwise it runs
         * refreshAd, may schedule a fresh retry and releases a bid caller.
         */
        @JvmStatic
        internal fun dispatchAdResult(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            adListener: CrackleAdViewAdListener?,
            floorPrice: Double,
            isBid: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            adIndex: Int,
            maxIndex: Int,
            tmoutAttempt: Int,
            crackleInAppBid: AdRequestInfo,
            refresh: Boolean,
            sspSequence: String,
            suAttempt: Int,
            inHouseInfo: InHouseInfo?
        ) {
            try {
                // Only a chain without in-house info picks one, and the in-house load carries its
                // pick onward. When that load later ends here again, this block is skipped, so the
                // chain cannot loop through in-house.
                if (inHouseInfo == null) {
                    // The pick uses the higher of floorPrice and adUnitInfo.f, and that value is
                    // also the load price. For example, 0.5 and 0.8 give 0.8.
                    val inHouse = adUnitInfo.pickInHouseInfo(maxOf(floorPrice, adUnitInfo.f))
                    if (inHouse != null) {
                        // In-house ads are served through the SSP registered under "13"
                        AdCache.initializedSsps["13"]?.let {
                            // If SSP "13" is not initialized, the let is skipped and control falls
                            // through to the retry and completion steps below.
                            CrackleAdView.adLoader.loadSspAdUnit(
                                it, context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice,
                                isBid, isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex,
                                tmoutAttempt, maxOf(floorPrice, adUnitInfo.f),
                                crackleInAppBid, refresh, sspSequence, suAttempt, inHouse
                            )
                            return
                        }
                    }
                }
                // refreshAd runs only on the first attempt (suAttempt 0), and only if this is not
                // the first request or MediationManager.pendingSspName is empty.
                if (suAttempt == 0 && (!isFirstAdRequest.get() || MediationManager.pendingSspName.isEmpty())) {
                    refreshAd()
                }
                // A new request is scheduled only if AdCache allows it, no ad has been returned
                // for this request ID, and suAttempt is below adUnitInfo.z. The delay comes from
                // MediationManager for attempt suAttempt + 1.
                if (AdCache.shouldRetryLoad(adUnitInfo) && !AdReturnedCache.getIsAdReturned(adRequestId) && suAttempt < adUnitInfo.z) {
                    TaskExecutor.runBackgroundTaskWithDelay(
                        { retryRequestAds(context, adFormat, adUnitInfo, adListener, floorPrice, suAttempt) },
                        MediationManager.getRetryDelay(suAttempt + 1)
                    )
                }
                // getAndSet(false) lets the first-request path complete at most once. After that,
                // completion here needs MediationManager.pendingSspName to be empty.
                if (isBid && (isFirstAdRequest.getAndSet(false) || MediationManager.pendingSspName.isEmpty())) {
                    onAdLoadCompleted()
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "7"
                )
                if (isBid) onAdLoadCompleted()
            }
        }

        /**
         * Timer target for parallel loads. getAndSet(true) makes the shared flag one-shot, so
         * dispatchAdResult runs at most once per flag, and not at all once an ad has been returned
         * for the request ID.
         */
        @JvmStatic
        private fun dispatchIfNotReturned(
            adRequestId: String,
            isAdStatusReturned: AtomicBoolean,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adListener: CrackleAdViewAdListener?,
            floorPrice: Double,
            isBid: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            adIndex: Int,
            maxIndex: Int,
            tmoutAttempt: Int,
            crackleInAppBid: AdRequestInfo,
            refresh: Boolean,
            sspSequence: String,
            suAttempt: Int,
            inHouseInfo: InHouseInfo?
        ) {
            if (!AdReturnedCache.getIsAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                dispatchAdResult(
                    context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice, isBid,
                    isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex, tmoutAttempt,
                    crackleInAppBid, refresh, sspSequence, suAttempt, inHouseInfo
                )
            }
        }

        /**
         * Timer target for t == 1. It passes the shared flag to retryWithFallback, which does the
         * returned check and the one-shot check itself.
         */
        @JvmStatic
        private fun forwardAdStatusCheck(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            adListener: CrackleAdViewAdListener?,
            floorPrice: Double,
            isBid: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            adIndex: Int,
            maxIndex: Int,
            tmoutAttempt: Int,
            crackleInAppBid: AdRequestInfo,
            refresh: Boolean,
            sspSequence: String,
            suAttempt: Int,
            inHouseInfo: InHouseInfo?
        ) {
            CrackleAdView.adLoader.retryWithFallback(
                isAdStatusReturned, sspName, context, adFormat, adUnitInfo, adRequestId, adListener,
                floorPrice, isBid, isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex,
                tmoutAttempt, crackleInAppBid, refresh, sspSequence, suAttempt, inHouseInfo
            )
        }

        /**
         * Final step before the SSP. It arms the timeout through startAdRequest, then passes the
         * returned wrapper to ssp.loadBannerAd, together with callbacks built from SspInitAction
         * and SspPriceLambda.
         */
        @JvmStatic
        internal fun loadSspAd(
            ssp: SSP,
            context: Context,
            isFirstAdRequest: AtomicBoolean,
            adUnitInfo: AdUnitInfo,
            adFormat: List<AdFormat>,
            adRequestId: String,
            adListener: CrackleAdViewAdListener?,
            floorPrice: Double,
            isBid: Boolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            adIndex: Int,
            maxIndex: Int,
            tmoutAttempt: Int,
            refresh: Boolean,
            sspSequence: String,
            suAttempt: Int,
            inHouseInfo: InHouseInfo?,
            adUnitId: String,
            price: Double,
            crackleInAppBid: AdRequestInfo,
            activeSsps: List<*>,
            isFallbackEligible: Boolean
        ) {
            var clonedList: List<AdFormat> = adFormat
            try {
                // Formats are replaced with fresh B, LB and AB objects unless this is the first
                // request and adUnitInfo.u is set. AB keeps its w and t values, and other format
                // types are reused as they are.
                if (!isFirstAdRequest.get() || !adUnitInfo.u) {
                    clonedList = adFormat.map {
                        when (it) {
                            is AdFormat.B -> AdFormat.B()
                            is AdFormat.LB -> AdFormat.LB()
                            is AdFormat.AB -> AdFormat.AB(it.w, it.t)
                            else -> it
                        }
                    }
                }
                // The SSP gets the copied list, while startAdRequest and its wrapper keep the
                // original adFormat.
                val adTmout = startAdRequest(
                    ssp.getName(), context, adFormat, adUnitInfo, adRequestId, adListener,
                    floorPrice, isBid, isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex,
                    maxIndex, tmoutAttempt, crackleInAppBid, refresh, sspSequence, suAttempt,
                    System.currentTimeMillis(), inHouseInfo
                )
                val bidLambda = SspInitAction(context, adUnitInfo, ssp, inHouseInfo)
                val errorCallback = SspPriceLambda(adUnitInfo, ssp)
                ssp.loadBannerAd(
                    context, adUnitId, clonedList, adTmout, bidLambda, errorCallback, price,
                    inHouseInfo?.let {
                        // In-house loads take their list from their own fields with nulls dropped.
                        // Other loads use crackleInAppBid.payload.
                        listOfNotNull(it.d, it.e, it.f, it.l, it.m, it.n)
                    } ?: crackleInAppBid.payload,
                    if (ssp.isAddOnAdUnitIdSupported(adFormat[0])) {
                        // Add-on units are fetched only when the SSP supports them for the first
                        // format. adFormat[0] throws on an empty list, and the catch below reports
                        // it.
                        adUnitInfo.getAddOnAdUnits(context, ssp, price)
                    } else {
                        emptyMap()
                    },
                    adUnitInfo.aq,
                    AdCache.buildLoadParams(context, ssp, adUnitId, floorPrice, sspSequence, isBid, activeSsps),
                    adUnitInfo.v,
                    AdCacheLookup.isNormalBannerCall(ssp.getName(), adUnitInfo),
                    adUnitInfo.b,
                    adRequestId
                )
                // isFallbackEligible is true when loadSspAdUnit found the SSP not bid-capable, so
                // only those loads feed the per-SSP frequency cap that selectSspAds checks.
                if (isFallbackEligible) {
                    FrequencyCaps.recordLoad(ssp.getName(), adUnitInfo)
                }
                AdStats.recordSspRequest(adUnitInfo.b, ssp.getName(), isBid)
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "3F"
                )
                if (isBid) onAdLoadCompleted()
            }
        }

        /**
         * Called once for each failed or skipped load. It counts these calls per request ID and
         * calls dispatchAdResult only when the count reaches the number of loads expected for the
         * round.
         */
        @JvmStatic
        internal fun loadWithSequence(
            context: Context,
            adFormat: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            adListener: CrackleAdViewAdListener?,
            floorPrice: Double,
            isBid: Boolean,
            isFirstAdRequest: AtomicBoolean,
            onAdLoadCompleted: () -> Unit,
            refreshAd: () -> Unit,
            adIndex: Int,
            maxIndex: Int,
            tmoutAttempt: Int,
            crackleInAppBid: AdRequestInfo,
            refresh: Boolean,
            sspSequence: String,
            suAttempt: Int,
            inHouseInfo: InHouseInfo?
        ) {
            try {
                FullScreenParallelTracker.incrementCounter(adRequestId)
                // With t == 1 the round expects tmoutAttempt reports; otherwise it expects at most
                // t, since only t sources load at a time. For example, t = 3 with tmoutAttempt 5
                // gives 3, and t = 1 with tmoutAttempt 5 gives 5.
                val maxAdCount = if (adUnitInfo.t == 1) tmoutAttempt else tmoutAttempt.coerceAtMost(adUnitInfo.t)
                // The test is equality, so only the call that reaches the count dispatches.
                // Removing the counter then ends this round's count.
                if (FullScreenParallelTracker.getFullScreenParallelCount(adRequestId) == maxAdCount) {
                    FullScreenParallelTracker.removeCounter(adRequestId)
                    dispatchAdResult(
                        context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice, isBid,
                        isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex, tmoutAttempt,
                        crackleInAppBid, refresh, sspSequence, suAttempt, inHouseInfo
                    )
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdView_static_Function",
                    "6"
                )
                if (isBid) onAdLoadCompleted()
            }
        }
    }

    /**
     * Builds the candidate list for one step and starts it. Here maxIndex is the waterfall
     * position to load from and adIndex counts empty-list retries. In loadSspAdUnit and the
     * methods below, adIndex is a source's position and maxIndex is the number of ranked sources.
     */
    fun selectSspAds(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        adListener: CrackleAdViewAdListener?,
        floorPrice: Double,
        isBid: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        adIndex: Int,
        maxIndex: Int,
        crackleInAppBid: AdRequestInfo,
        refresh: Boolean,
        adsError: AdsError,
        suAttempt: Int
    ) {
        try {
            // Candidates must be configured in adUnitInfo.h. "13" is excluded because it is
            // reached only through the in-house path in dispatchAdResult.
            var l = AdCache.initializedSsps.entries.filter {
                it.key in adUnitInfo.h.backing && it.key != "13"
            }
            // An SSP that cannot show this format as a banner stays in only if it takes bids.
            l = l.filter { entry ->
                val ssp = entry.value
                if (ssp.isBannerAdSupported(adFormat[0])) true
                else ssp.isBidSupported()
            }
            // Eligibility uses the highest of floorPrice, crackleInAppBid.price and adUnitInfo.f.
            // Example: 0.4, 0.9 and 0.6 give 0.9.
            l = l.filter { entry ->
                adUnitInfo.isFloorPriceAdUnitAvailable(context,
                    entry.value,
                    maxOf(floorPrice, maxOf(crackleInAppBid.price, adUnitInfo.f))
                )
            }
            // Frequency-capped SSPs are dropped; the caps are fed by FrequencyCaps.recordLoad in
            // loadSspAd.
            l = l.filter { entry -> !FrequencyCaps.isFreqCapped(entry.key, adUnitInfo) }

            if (l.isEmpty()) {
                // An empty list is retried once, after a delay of 200, through retryLoad, which
                // raises adIndex to 1. A second empty result goes straight to dispatchAdResult.
                if (adIndex < 1) {
                    TaskExecutor.runBackgroundTaskWithDelay(
                        { retryLoad(this, context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice, isBid, isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex, crackleInAppBid, refresh, adsError, suAttempt) },
                        200L
                    )
                } else {
                    // Passes maxIndex as adIndex, zeros for the counts, an empty sequence and no
                    // in-house info, so dispatchAdResult can still try in-house.
                    dispatchAdResult(
                        context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice, isBid,
                        isFirstAdRequest, onAdLoadCompleted, refreshAd, maxIndex, 0, 0, crackleInAppBid,
                        refresh, "", suAttempt, null
                    )
                }
                return
            }

            // With t == 1 and no refresh, bidders get a bid round first. The error handler
            // re-enters here with refresh set to true, so this branch is skipped on that pass.
            if (adUnitInfo.t == 1 && !refresh) {
                val bidders = l.filter { it.value.isBidSupported() }.map { it.value }.toList()
                if (bidders.isNotEmpty()) {
                    // Bid sources are built with an empty request ID, unlike the waterfall sources
                    // below.
                    val sspList = PriceCalculator.buildAdSources(bidders, adUnitInfo, "", crackleInAppBid, floorPrice)
                    // A failed bid round goes on through the waterfall with refresh set, as the
                    // success path does.
                    val errorHandler = { error: AdsError ->
                        selectSspAds(
                            context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice, isBid,
                            isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex,
                            crackleInAppBid, true, error, suAttempt
                        )
                    }
                    val showHandler = AdViewShowLambda(
                        context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice, isBid,
                        isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex, adsError, suAttempt
                    )
                    BidRequester.requestBids(context, sspList, adFormat, adUnitInfo, isBid, errorHandler, showHandler)
                    return
                }
            }

            // With t == 1, bidders are left out of the waterfall; they are reached through the bid
            // round or the carried crackleInAppBid.
            val sspsToRank: List<SSP> = if (adUnitInfo.t == 1) {
                l.filter { !it.value.isBidSupported() }.map { it.value }.toList()
            } else {
                l.map { it.value }.toList()
            }
            // Waterfall sources are built with the real request ID, and the loop below indexes
            // them by position.
            val adSourcesToLoad = PriceCalculator.buildAdSources(sspsToRank, adUnitInfo, adRequestId, crackleInAppBid, floorPrice)

            // With t == 1 the key is the bid SSP name, then the ranked source names, then the
            // other bidders. Example: bid "S1", sources "S2" and "S3", other bidder "S4" give
            // "S1S2S3S4". Otherwise the names are joined in AdSourcePriorityComparator order.
            val chainKey = if (adUnitInfo.t == 1) {
                val otherBidders = l.filter {
                    it.value.isBidSupported() && it.value.getName() != crackleInAppBid.sspName
                }.map { it.value }.toList()
                buildString {
                    append(crackleInAppBid.sspName)
                    for (source in adSourcesToLoad) {
                        append(source.ssp.getName())
                    }
                    for (ssp in otherBidders) {
                        append(ssp.getName())
                    }
                }
            } else {
                adSourcesToLoad.sortedWith(AdSourcePriorityComparator()).joinToString("") { it.ssp.getName() }
            }
            // adUnitCount is the number of ranked sources plus one for a carried bid SSP name, and
            // it becomes tmoutAttempt below. For example, 3 sources and a non-empty
            // crackleInAppBid.sspName give 4.
            val adUnitCount = adSourcesToLoad.size + if (crackleInAppBid.sspName.isNotEmpty()) 1 else 0

            // Once the position passes the last ranked source, the waterfall is done. A valid
            // carried bid is loaded at its bid price; otherwise the round ends in
            // dispatchAdResult.
            if (maxIndex >= adSourcesToLoad.size) {
                if (crackleInAppBid.isBidValid()) {
                    // The bid SSP must still be among the filtered candidates, so a capped or
                    // unavailable bidder is not loaded.
                    val cached = l.find { it.key == crackleInAppBid.sspName }
                    if (cached != null) {
                        CrackleAdView.adLoader.loadSspAdUnit(
                            cached.value, context, adFormat, adUnitInfo, adRequestId, adListener,
                            floorPrice, isBid, isFirstAdRequest, onAdLoadCompleted, refreshAd, maxIndex,
                            adSourcesToLoad.size, adUnitCount, crackleInAppBid.price, crackleInAppBid,
                            refresh, chainKey, suAttempt, null
                        )
                        return
                    }
                }
                dispatchAdResult(
                    context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice, isBid,
                    isFirstAdRequest, onAdLoadCompleted, refreshAd, maxIndex, adSourcesToLoad.size,
                    adUnitCount, crackleInAppBid, refresh, "", suAttempt, null
                )
                return
            }

            // Loads adUnitInfo.t sources in parallel, starting at maxIndex, and getOrNull skips
            // indexes past the end. For example, t = 3, maxIndex 2 and 4 sources load indexes 2
            // and 3.
            val end = adUnitInfo.t + maxIndex
            for (idx in maxIndex until end) {
                adSourcesToLoad.getOrNull(idx)?.let { source ->
                    CrackleAdView.adLoader.loadSspAdUnit(
                        source.ssp, context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice,
                        isBid, isFirstAdRequest, onAdLoadCompleted, refreshAd, idx, adSourcesToLoad.size,
                        adUnitCount, source.floorPrice, crackleInAppBid, refresh, chainKey, suAttempt, null
                    )
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdView_static_Function",
                "2"
            )
            if (isBid) onAdLoadCompleted()
        }
    }

    /**
     * Decides how one SSP is loaded. The unit ID is the carried bid's placementId when this SSP
     * holds that bid and t == 1; otherwise it is the floor-price unit for price.
     */
    fun loadSspAdUnit(
        ssp: SSP,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        adListener: CrackleAdViewAdListener?,
        floorPrice: Double,
        isBid: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        adIndex: Int,
        maxIndex: Int,
        tmoutAttempt: Int,
        price: Double,
        crackleInAppBid: AdRequestInfo,
        refresh: Boolean,
        sspSequence: String,
        suAttempt: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            val adUnitId = if (crackleInAppBid.sspName == ssp.getName() && adUnitInfo.t == 1) {
                crackleInAppBid.placementId
            } else {
                adUnitInfo.getFloorPriceAdUnit(context, ssp, ssp.getName(), price)
            }
            val sspLists = context.getSspList(adFormat[0])
            // The SSP must be in the second list that getSspList returns for the first format, and
            // it needs either a unit ID or in-house info.
            if (sspLists.second.contains(ssp.getName()) && (adUnitId.isNotEmpty() || inHouseInfo != null)) {
                // Bid-capable SSPs outside t == 1 bid on their own. The timeout is armed here and
                // its wrapper dropped, and the bid goes out for this single source with
                // AdViewLoadFailureHandler and ViewAdShowAction.
                if (ssp.isBidSupported() && adUnitInfo.t != 1) {
                    startAdRequest(
                        ssp.getName(), context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice,
                        isBid, isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex,
                        tmoutAttempt, crackleInAppBid, refresh, sspSequence, suAttempt,
                        System.currentTimeMillis(), inHouseInfo
                    )
                    BidRequester.requestBids(
                        context, listOf(AdSource(ssp, price)), adFormat, adUnitInfo, isBid,
                        AdViewLoadFailureHandler(
                            context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice, isBid,
                            isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex, tmoutAttempt,
                            crackleInAppBid, refresh, sspSequence, suAttempt, inHouseInfo
                        ),
                        ViewAdShowAction(
                            sspLists, ssp, context, isFirstAdRequest, adUnitInfo, adFormat, adRequestId,
                            adListener, floorPrice, isBid, onAdLoadCompleted, refreshAd, adIndex, maxIndex,
                            tmoutAttempt, refresh, sspSequence, suAttempt, inHouseInfo
                        )
                    )
                    return
                }
                // In-house info's c replaces the unit ID, and sspLists.first goes to loadSspAd as
                // the active SSPs.
                val loadAdUnitId = inHouseInfo?.c ?: adUnitId
                loadSspAd(
                    ssp, context, isFirstAdRequest, adUnitInfo, adFormat, adRequestId, adListener,
                    floorPrice, isBid, onAdLoadCompleted, refreshAd, adIndex, maxIndex, tmoutAttempt,
                    refresh, sspSequence, suAttempt, inHouseInfo, loadAdUnitId, price, crackleInAppBid,
                    sspLists.first, !ssp.isBidSupported()
                )
                return
            }
            // An SSP that cannot be loaded counts as failed. With t == 1, retryWithFallback runs
            // with a fresh flag, and because that branch does not return, loadWithSequence records
            // the failure in both cases.
            if (adUnitInfo.t == 1) {
                retryWithFallback(
                    AtomicBoolean(false), ssp.getName(), context, adFormat, adUnitInfo, adRequestId, adListener,
                    floorPrice, isBid, isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex,
                    tmoutAttempt, crackleInAppBid, refresh, sspSequence, suAttempt, inHouseInfo
                )
            }
            loadWithSequence(
                context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice, isBid,
                isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex, tmoutAttempt,
                crackleInAppBid, refresh, sspSequence, suAttempt, inHouseInfo
            )
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdView_static_Function",
                "3"
            )
            if (isBid) onAdLoadCompleted()
        }
    }

    /**
     * Moves the chain on after a load fails or times out. The returned check and getAndSet(true)
     * on the shared flag make it act at most once per flag.
     */
    fun retryWithFallback(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        adListener: CrackleAdViewAdListener?,
        floorPrice: Double,
        isBid: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        adIndex: Int,
        maxIndex: Int,
        tmoutAttempt: Int,
        crackleInAppBid: AdRequestInfo,
        refresh: Boolean,
        sspSequence: String,
        suAttempt: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            if (AdReturnedCache.getIsAdReturned(adRequestId) || isAdStatusReturned.getAndSet(true)) return
            // A bid request with a valid carried bid from another SSP jumps straight to that SSP
            // at its bid price, with isBid forced to true. The method returns here even when that
            // SSP is not initialized.
            if (isBid && crackleInAppBid.isBidValid() && crackleInAppBid.sspName != sspName) {
                AdCache.initializedSsps[crackleInAppBid.sspName]?.let {
                    CrackleAdView.adLoader.loadSspAdUnit(
                        it, context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice,
                        true, isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex,
                        tmoutAttempt, crackleInAppBid.price, crackleInAppBid, refresh, sspSequence, suAttempt, inHouseInfo
                    )
                }
                return
            }
            // Later sources remain while adIndex < maxIndex - 1. For example, adIndex 1 of 4
            // restarts selectSspAds at position 2, with adIndex reset to 0 and the bid cleared for
            // this SSP. At adIndex 3 of 4, only the carried bid is left to try.
            if (adIndex < maxIndex - 1) {
                val clearedBid = crackleInAppBid.clearBidForSsp(sspName)
                selectSspAds(
                    context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice, isBid,
                    isFirstAdRequest, onAdLoadCompleted, refreshAd, 0, adIndex + 1, clearedBid, refresh,
                    AdErrors.internalError, suAttempt
                )
            } else if (crackleInAppBid.isBidValid() && crackleInAppBid.sspName != sspName) {
                // When the last source has failed and a different SSP holds a valid bid, that SSP
                // is loaded with the request's own isBid. With neither case, nothing further
                // happens in this method.
                AdCache.initializedSsps[crackleInAppBid.sspName]?.let {
                    CrackleAdView.adLoader.loadSspAdUnit(
                        it, context, adFormat, adUnitInfo, adRequestId, adListener, floorPrice,
                        isBid, isFirstAdRequest, onAdLoadCompleted, refreshAd, adIndex, maxIndex,
                        tmoutAttempt, crackleInAppBid.price, crackleInAppBid, refresh, sspSequence, suAttempt, inHouseInfo
                    )
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdView_static_Function",
                "5"
            )
            if (isBid) onAdLoadCompleted()
        }
    }
}
