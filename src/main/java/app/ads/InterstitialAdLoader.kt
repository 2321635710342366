/*
 * Loads an interstitial ad for one request by running a price-ordered waterfall of initialized
 * SSPs, optionally preceded by a bidding round, and falls back to the in-house SSP or a delayed
 * full retry when the waterfall runs out. Control enters at loadInterstitial, passes the
 * frequency-cap check into loadWaterfall, which starts sources through loadInterstitialFromSsp and
 * loadSspAd, and comes back through handleFailure or onParallelSspFailed to advance the index or
 * reach loadAdUnit. State shared between steps lives outside this object: AdReturnedCache keyed by
 * request id, FullScreenParallelTracker counters, FrequencyCaps load records and a per-listener
 * AtomicBoolean. Every step catches Throwable, reports it and, for precache requests, still
 * invokes onAdLoadCompleted.
 */
package app.ads

import ad.cache.AdRequestTracker
import ad.cache.getSspList
import ad.cache.AdReturnedCache
import ad.cache.AdSource
import ad.cache.AdStats
import ad.cache.BidRequester
import ad.cache.ErrorReporter
import ad.cache.FrequencyCapper
import ad.cache.FrequencyCaps
import ad.cache.FullScreenParallelTracker
import ad.cache.PriceCalculator
import ad.cache.AdCache
import ad.cache.clearBidForSsp
import ad.cache.getAddOnAdUnits
import ad.cache.getFloorPriceAdUnit
import ad.cache.isBidValid
import ad.cache.isFloorPriceAdUnitAvailable
import ad.cache.pickInHouseInfo
import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds no fields, so all per-request progress (index, counts, current bid, retry count) is
 * carried in the long parameter lists passed from step to step.
 */
object InterstitialAdLoader {
    private fun retryWaterfall(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        callback: CrackleAdListener?,
        floorPrice: Double,
        isPrecache: Boolean,
        onAdLoadCompleted: () -> Unit,
        sdkCount: Int,
        sspIndex: Int,
        crackleInAppBid: AdRequestInfo,
        isHighPriority: Boolean,
        adsError: AdsError,
        retryCount: Int,
    ) {
        // Incrementing sdkCount here is what stops the empty-list case in loadWaterfall from
        // retrying forever: the first pass has sdkCount 0 and schedules this, the second arrives
        // with 1 and falls through to loadAdUnit.
        loadWaterfall(context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sdkCount + 1, sspIndex, crackleInAppBid, isHighPriority, adsError, retryCount)
    }

    /**
     * Restarts the whole flow, including the frequency-cap check, under the same request id with
     * retryCount raised by one; the remaining parameters take their defaults.
     */
    private fun retryLoad(context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, callback: CrackleAdListener?, floorPrice: Double, retryCount: Int) =
        loadInterstitial(context, adUnitInfo, adRequestId, callback, floorPrice, retryCount = retryCount + 1)

    fun loadInterstitial(context: Context, adUnitInfo: AdUnitInfo, adRequestId: String = AdRequestTracker.newRequestId(),
        callback: CrackleAdListener? = null, floorPrice: Double = 0.0, isPrecache: Boolean = false,
        onAdLoadCompleted: () -> Unit = {}, retryCount: Int = 0) {
        try {
            // The func lambda begins a fresh waterfall at sdkCount 0 and sspIndex 0 with an empty
            // AdRequestInfo and isHighPriority false, so a bidding round can run first when
            // adUnitInfo.t is 1.
            FrequencyCapper.checkFrequencyCap(
                adUnitInfo = adUnitInfo,
                viewAdListener = null,
                adListener = callback,
                notifyOnFailure = isPrecache,
                isAdRequestInitiated = CrackleInterstitialAd.loadingFlag,
                cacheFunc = { loadInterstitial(context, adUnitInfo, callback = callback, floorPrice = floorPrice, onAdLoadCompleted = onAdLoadCompleted, retryCount = retryCount) },
                func = {
                    loadWaterfall(context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, 0, 0, AdRequestInfo(), false, AdErrors.internalError, retryCount)
                },
            )
            // Counted once per loadInterstitial call, after the cap check has been handed both
            // continuations, whether or not the waterfall actually starts.
            AdStats.recordRequest(adUnitInfo.b)
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "CrackleInterstitialAd_static_Function", "1")
            // Precache callers wait on onAdLoadCompleted, so it is signalled even when setup
            // throws.
            if (isPrecache) onAdLoadCompleted.invoke()
        }
    }

    fun loadFullscreenAd(
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        callback: CrackleAdListener?,
        floorPrice: Double,
        isPrecache: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSdkCount: Int,
        crackleInAppBid: AdRequestInfo,
        isHighPriority: Boolean,
        sspSequence: String,
        retryCount: Int,
        requestTime: Long,
        screenType: InHouseInfo?,
        scheduleTimeout: Boolean,
    ): InterstitialAdListener {
        // Shared between the returned listener and the timeout task scheduled below; whichever
        // side first does getAndSet(true) owns the outcome and the other side does nothing.
        val isAdStatusReturned = AtomicBoolean(false)

        try {
            if (isPrecache) {
                // A timeout is armed only for precache loads with a nonzero adUnitInfo.aq, no
                // in-house screenType and scheduleTimeout set; loadInterstitialFromSsp sets it on
                // the first call for a bidding SSP and loadSspAd then passes false, so one load
                // arms at most one timer.
                if (adUnitInfo.aq != 0L && screenType == null && scheduleTimeout) {
                    if (adUnitInfo.t == 1) {
                        // When adUnitInfo.t is 1, expiry is treated like a load failure and
                        // handleFailure moves the waterfall on.
                        TaskExecutor.runBackgroundTaskWithDelay({ handleFailure(isAdStatusReturned, sspName, context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, sspCount, totalSdkCount, crackleInAppBid, isHighPriority, sspSequence, retryCount, screenType) }, adUnitInfo.aq)
                    } else if (sspIndex == 0) {
                        // For other values of t only the batch starting at index 0 arms a timer,
                        // and on expiry it skips the rest of the waterfall and goes straight to
                        // loadAdUnit.
                        TaskExecutor.runBackgroundTaskWithDelay({
                            if (!AdReturnedCache.getIsAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                                loadAdUnit(context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, sspCount, totalSdkCount, crackleInAppBid, isHighPriority, sspSequence, retryCount, screenType)
                            }
                        }, adUnitInfo.aq)
                    }
                }
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "CrackleInterstitialAd_static_Function", "4")

            if (isPrecache) {
                onAdLoadCompleted.invoke()
            }
        }

        // Returned even if scheduling threw, so the SSP always receives a listener bound to the
        // same isAdStatusReturned flag.
        return InterstitialAdListener(adRequestId, crackleInAppBid, sspName, isPrecache, onAdLoadCompleted, isAdStatusReturned, adUnitInfo, requestTime, context, callback, floorPrice, sspIndex, sspCount, totalSdkCount, isHighPriority, sspSequence, retryCount, screenType)
    }

    /**
     * Last stop of the waterfall: tries the in-house SSP first, otherwise may schedule a delayed
     * full retry, and then ends the precache wait.
     */
    fun loadAdUnit(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        callback: CrackleAdListener?,
        floorPrice: Double,
        isPrecache: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSdkCount: Int,
        crackleInAppBid: AdRequestInfo,
        isHighPriority: Boolean,
        sspSequence: String,
        retryCount: Int,
        screenType: InHouseInfo?,
    ) {
        try {
            // "13" is the in-house SSP
            val inhouseSsp = AdCache.initializedSsps["13"]
            // A non-null screenType means the in-house path has already been taken for this
            // request, so it is not picked again and the fallback cannot loop.
            if (screenType == null) {
                // The in-house pick uses the larger of the request floor and adUnitInfo.f, e.g.
                // floorPrice 0.5 and f 0.8 give 0.8, and the same value is passed on as the cpm.
                adUnitInfo.pickInHouseInfo(floorPrice.coerceAtLeast(adUnitInfo.f))?.let {
                    if (inhouseSsp != null) {
                        loadInterstitialFromSsp(inhouseSsp, context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, sspCount, totalSdkCount, floorPrice.coerceAtLeast(adUnitInfo.f), crackleInAppBid, isHighPriority, sspSequence, retryCount, it)
                        // Returning here skips both the retry and the onAdLoadCompleted call
                        // below, leaving completion to the in-house load's own listener.
                        return
                    }
                }
            }

            // Retries only while no ad has been returned for this request id and retryCount is
            // below adUnitInfo.z; the delay is looked up for the attempt about to be made
            // (retryCount + 1).
            if (AdCache.shouldRetryLoad(adUnitInfo) && !AdReturnedCache.getIsAdReturned(adRequestId) && retryCount < adUnitInfo.z) {
                TaskExecutor.runBackgroundTaskWithDelay({ retryLoad(context, adUnitInfo, adRequestId, callback, floorPrice, retryCount) }, MediationManager.getRetryDelay(retryCount + 1))
            }

            // Runs whether or not a retry was scheduled, so a precache caller is released before
            // the retry fires.
            if (isPrecache) {
                onAdLoadCompleted.invoke()
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "CrackleInterstitialAd_static_Function", "7")
            if (isPrecache) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * Decides what follows one SSP's failure or timeout; the first guard makes it act at most once
     * per request or per isAdStatusReturned flag.
     */
    fun handleFailure(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        callback: CrackleAdListener?,
        floorPrice: Double,
        isPrecache: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSdkCount: Int,
        crackleInAppBid: AdRequestInfo,
        isHighPriority: Boolean,
        sspSequence: String,
        retryCount: Int,
        screenType: InHouseInfo?,
    ) {
        try {
            if (!AdReturnedCache.getIsAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                // Precache loads jump to the bid winner before trying the rest of the waterfall,
                // provided the bid is valid and did not come from the SSP that just failed.
                if (isPrecache && crackleInAppBid.isBidValid() && crackleInAppBid.sspName != sspName) {
                    AdCache.initializedSsps[crackleInAppBid.sspName]?.let {
                        loadInterstitialFromSsp(it, context, adUnitInfo, adRequestId, callback, floorPrice, true, onAdLoadCompleted, sspIndex, sspCount, totalSdkCount, crackleInAppBid.price, crackleInAppBid, isHighPriority, sspSequence, retryCount, screenType)
                    }
                } else if (sspIndex < sspCount - 1) {
                    // Moves to the next waterfall entry with sdkCount reset and the failed SSP's
                    // bid cleared, e.g. sspIndex 1 of sspCount 3 continues at index 2.
                    loadWaterfall(context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, 0, sspIndex + 1, crackleInAppBid.clearBidForSsp(sspName), isHighPriority, AdErrors.internalError, retryCount)
                } else if (crackleInAppBid.isBidValid() && crackleInAppBid.sspName != sspName) {
                    // After the last waterfall entry has failed, the bid winner is the final
                    // choice; if it is missing or not initialized nothing further is started here.
                    AdCache.initializedSsps[crackleInAppBid.sspName]?.let {
                        loadInterstitialFromSsp(it, context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, sspCount, totalSdkCount, crackleInAppBid.price, crackleInAppBid, isHighPriority, sspSequence, retryCount, screenType)
                    }
                }
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "CrackleInterstitialAd_static_Function", "5")
            if (isPrecache) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * Builds the candidate list for this pass and either runs a bidding round, falls back, or
     * starts the source at sspIndex (and up to adUnitInfo.t sources from there).
     */
    fun loadWaterfall(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        callback: CrackleAdListener?,
        floorPrice: Double,
        isPrecache: Boolean,
        onAdLoadCompleted: () -> Unit,
        sdkCount: Int,
        sspIndex: Int,
        crackleInAppBid: AdRequestInfo,
        isHighPriority: Boolean,
        adsError: AdsError,
        retryCount: Int,
    ) {
        try {
            // Keeps SSPs listed in adUnitInfo.h, excluding "13", that can serve interstitials or
            // bid, whose floor-price ad unit is available at the highest of request floor, bid
            // price and adUnitInfo.f, and that are not frequency capped; e.g. 0.5, 1.2 and 0.8
            // check at 1.2.
            val filteredSsps = AdCache.initializedSsps.entries
                .filter { adUnitInfo.h.backing.contains(it.key) && it.key != "13" && (it.value.isInterstitialSupported() || it.value.isBidSupported()) }
                .filter { adUnitInfo.isFloorPriceAdUnitAvailable(context, it.value, floorPrice.coerceAtLeast(crackleInAppBid.price.coerceAtLeast(adUnitInfo.f))) }
                .filterNot { FrequencyCaps.isFreqCapped(it.key, adUnitInfo) }
                .takeIf { it.isNotEmpty() }

            if (filteredSsps == null) {
                // No eligible SSP: retry once shortly, then give up on the waterfall
                if (sdkCount < 1) {
                    TaskExecutor.runBackgroundTaskWithDelay({ retryWaterfall(context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sdkCount, sspIndex, crackleInAppBid, isHighPriority, adsError, retryCount) }, 200L)
                } else {
                    loadAdUnit(context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, 0, 0, crackleInAppBid, isHighPriority, "", retryCount, null)
                }
                return
            }

            // The bidding round runs only once per request: both callbacks re-enter with
            // isHighPriority true, the error path keeping the previous crackleInAppBid and the
            // success path replacing it with the returned bid.
            if (adUnitInfo.t == 1 && !isHighPriority) {
                val tempSspList = filteredSsps.filter { it.value.isBidSupported() }.map { it.value }.toList()
                if (tempSspList.isNotEmpty()) {
                    val sspList = PriceCalculator.buildAdSources(tempSspList, adUnitInfo, "", crackleInAppBid, floorPrice)
                    BidRequester.requestBids(context, sspList, listOf(AdFormat.I), adUnitInfo, isPrecache,
                        { error ->
                            loadWaterfall(context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sdkCount, sspIndex, crackleInAppBid, true, error, retryCount)
                        },
                        { bid ->
                            loadWaterfall(context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sdkCount, sspIndex, bid, true, adsError, retryCount)
                        },
                    )
                    return
                }
            }

            // With t equal to 1, bidding SSPs are reached through the bid rather than the
            // waterfall, so only non-bidding SSPs are ordered here.
            val tempSspList = if (adUnitInfo.t == 1) {
                filteredSsps.filter { !it.value.isBidSupported() }.map { it.value }.toList()
            } else {
                filteredSsps.map { it.value }.toList()
            }
            val sspList = PriceCalculator.buildAdSources(tempSspList, adUnitInfo, adRequestId, crackleInAppBid, floorPrice)
            // For t equal to 1 the sequence is the bid's SSP name, then the waterfall names in
            // order, then the other bidding SSPs; otherwise it is the waterfall names sorted
            // alphabetically, so it does not depend on price order.
            val sspSequence = if (adUnitInfo.t == 1) {
                filteredSsps
                    .filter { it.value.isBidSupported() && it.value.getName() != crackleInAppBid.sspName }
                    .map { it.value }
                    .toList()
                    .fold(crackleInAppBid.sspName + sspList.fold("") { acc, sspItem -> acc + sspItem.ssp.getName() }) { acc, ssp -> acc + ssp.getName() }
            } else {
                sspList.sortedBy { it.ssp.getName() }.joinToString(separator = "") { it.ssp.getName() }
            }
            // The bid winner counts as one extra source, e.g. three waterfall entries plus a bid
            // from any SSP give 4.
            val totalSdkCount = sspList.size + if (crackleInAppBid.sspName.isEmpty()) 0 else 1

            // An index past the end means the waterfall is exhausted: the valid bid winner is
            // tried if it survived the filters, else loadAdUnit takes over.
            if (sspIndex >= sspList.size) {
                if (crackleInAppBid.isBidValid()) {
                    filteredSsps.find { it.key == crackleInAppBid.sspName }?.value?.let {
                        loadInterstitialFromSsp(it, context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, sspList.size, totalSdkCount, crackleInAppBid.price, crackleInAppBid, isHighPriority, sspSequence, retryCount, null)
                        return
                    }
                }

                loadAdUnit(context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, sspList.size, totalSdkCount, crackleInAppBid, isHighPriority, "", retryCount, null)
                return
            }

            // Starts sources sspIndex through sspIndex + t − 1; getOrNull skips positions past the
            // end, e.g. t 3, sspIndex 0 and two sources start indexes 0 and 1 only.
            for (index in sspIndex until (sspIndex + adUnitInfo.t)) {
                val sspItem = sspList.getOrNull(index) ?: continue
                loadInterstitialFromSsp(sspItem.ssp, context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, index, sspList.size, totalSdkCount, sspItem.floorPrice, crackleInAppBid, isHighPriority, sspSequence, retryCount, null)
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "CrackleInterstitialAd_static_Function", "2")

            if (isPrecache) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * Creates the listener (possibly arming the timeout) and hands the actual load to the SSP,
     * then records stats.
     */
    fun loadSspAd(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        callback: CrackleAdListener?,
        floorPrice: Double,
        isPrecache: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSdkCount: Int,
        isHighPriority: Boolean,
        sspSequence: String,
        retryCount: Int,
        screenType: InHouseInfo?,
        adSource: String,
        cpm: Double,
        crackleInAppBid: AdRequestInfo,
        bids: List<String>,
        delayBeforeNextAd: Boolean
    ) {
        try {
            val adListener = loadFullscreenAd(ssp.getName(), context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, sspCount, totalSdkCount, crackleInAppBid, isHighPriority, sspSequence, retryCount, System.currentTimeMillis(), screenType, !(ssp.isBidSupported() && adUnitInfo.t != 1))
            // In-house loads send the screenType fields as the payload and its other data, while
            // normal loads send the bid payload; add-on ad units are computed only when the SSP
            // supports them for AdFormat.I.
            ssp.loadInterstitialAd(context, adSource, adListener, SspStartAction(context, adUnitInfo, ssp, screenType), SspPriceLambda(adUnitInfo, ssp), cpm, screenType?.let { listOfNotNull(it.d, it.e, it.f, it.l, it.m, it.n) } ?: crackleInAppBid.payload, if (ssp.isAddOnAdUnitIdSupported(AdFormat.I)) adUnitInfo.getAddOnAdUnits(context, ssp, cpm) else emptyMap(), adUnitInfo.aq, AdCache.buildLoadParams(context, ssp, adSource, floorPrice, sspSequence, isPrecache, bids), adUnitInfo.v, adUnitInfo.b)
            // Only loads flagged by the caller are recorded, and these records are what later make
            // FrequencyCaps.isFreqCapped drop the SSP in loadWaterfall.
            if (delayBeforeNextAd) FrequencyCaps.recordLoad(ssp.getName(), adUnitInfo)
            adUnitInfo.b.let { AdStats.recordSspRequest(it, ssp.getName(), isPrecache) }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "CrackleInterstitialAd_static_Function", "3F")

            if (isPrecache) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * Counts failures per request id in FullScreenParallelTracker and runs the fallback once the
     * expected number has arrived.
     */
    fun onParallelSspFailed(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        callback: CrackleAdListener?,
        floorPrice: Double,
        isPrecache: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSdkCount: Int,
        crackleInAppBid: AdRequestInfo,
        isHighPriority: Boolean,
        sspSequence: String,
        retryCount: Int,
        screenType: InHouseInfo?,
    ) {
        try {
            FullScreenParallelTracker.incrementCounter(adRequestId)
            // Move on only once every SSP started in parallel has reported back
            val expectedCount = if (adUnitInfo.t == 1) totalSdkCount else minOf(totalSdkCount, adUnitInfo.t)
            // An exact-equality check plus removing the counter ensures loadAdUnit runs once per
            // full set; later failures start a new count.
            if (FullScreenParallelTracker.getFullScreenParallelCount(adRequestId) == expectedCount) {
                FullScreenParallelTracker.removeCounter(adRequestId)
                loadAdUnit(context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, sspCount, totalSdkCount, crackleInAppBid, isHighPriority, sspSequence, retryCount, screenType)
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "CrackleInterstitialAd_static_Function", "6")
            if (isPrecache) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * Resolves the ad unit for one SSP, then loads it directly, bids on it first, or reports
     * failure when it cannot be used.
     */
    fun loadInterstitialFromSsp(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        callback: CrackleAdListener?,
        floorPrice: Double,
        isPrecache: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSdkCount: Int,
        cpm: Double,
        crackleInAppBid: AdRequestInfo,
        isHighPriority: Boolean,
        sspSequence: String,
        retryCount: Int,
        screenType: InHouseInfo?,
    ) {
        try {
            // The bid's placement is used only for the bid's own SSP when t is 1; otherwise an ad
            // unit is chosen for this SSP at cpm, and an empty result blocks loading unless an
            // in-house screenType is given.
            val sspAdUnit = if (crackleInAppBid.sspName == ssp.getName() && adUnitInfo.t == 1) crackleInAppBid.placementId else adUnitInfo.getFloorPriceAdUnit(context, ssp, ssp.getName(), cpm)
            val adFormat = AdFormat.I
            val (bidders, allowedSsps) = context.getSspList(adFormat)

            if (allowedSsps.contains(ssp.getName()) && (sspAdUnit.isNotEmpty() || screenType != null)) {
                // Bidding SSPs outside t equal to 1 bid individually: the listener is built first
                // only to arm the timeout, a failed bid counts as a parallel failure, and a
                // successful one loads at the bid's placement and price.
                if (ssp.isBidSupported() && adUnitInfo.t != 1) {
                    loadFullscreenAd(ssp.getName(), context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, sspCount, totalSdkCount, crackleInAppBid, isHighPriority, sspSequence, retryCount, System.currentTimeMillis(), screenType, true)

                    BidRequester.requestBids(context, listOf(AdSource(ssp, cpm)), listOf(adFormat), adUnitInfo, isPrecache,
                        { onParallelSspFailed(context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, sspCount, totalSdkCount, crackleInAppBid, isHighPriority, sspSequence, retryCount, screenType) },
                        { bid -> loadSspAd(ssp, context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, sspCount, totalSdkCount, isHighPriority, sspSequence, retryCount, screenType, bid.placementId, bid.price, bid, bidders, false) },
                    )
                    return
                }

                // In-house loads use screenType.c as the ad source instead of the resolved ad
                // unit, and only non-bidding SSPs have the load recorded in FrequencyCaps.
                loadSspAd(ssp, context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, sspCount, totalSdkCount, isHighPriority, sspSequence, retryCount, screenType, screenType?.c ?: sspAdUnit, cpm, crackleInAppBid, bidders, !ssp.isBidSupported())
                return
            }

            // When the SSP cannot be used, a fresh AtomicBoolean is passed, so only
            // AdReturnedCache limits the handleFailure call; the parallel failure count below is
            // updated for every value of t.
            if (adUnitInfo.t == 1) {
                handleFailure(AtomicBoolean(false), ssp.getName(), context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, sspCount, totalSdkCount, crackleInAppBid, isHighPriority, sspSequence, retryCount, screenType)
            }
            onParallelSspFailed(context, adUnitInfo, adRequestId, callback, floorPrice, isPrecache, onAdLoadCompleted, sspIndex, sspCount, totalSdkCount, crackleInAppBid, isHighPriority, sspSequence, retryCount, screenType)
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "CrackleInterstitialAd_static_Function", "3")

            if (isPrecache) {
                onAdLoadCompleted.invoke()
            }
        }
    }
}
