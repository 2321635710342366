/*
 * Runs a mediated banner load for one ad request as a chain of callbacks. loadAd checks the
 * frequency cap and starts loadWaterfall. loadWaterfall filters the initialized SSPs, may gather
 * bids, orders the remaining sources and hands each chosen one to loadFromSsp. loadFromSsp picks
 * an ad unit id, may request a bid, and calls loadBannerFromSsp, which builds a listener and
 * timeout with buildAdViewListener and asks the SSP for the ad. Failures come back through
 * handleFailure, which tries the bid's SSP or the next waterfall index, and through
 * trackSspFailure, which counts failures per request id until finishLoad tries a house ad,
 * refreshes, schedules a retry and notifies the caller. The same parameters are threaded through
 * every call, and adRequestId ties them to shared state in AdReturnedCache and
 * FullScreenParallelTracker.
 */
package app.ads

import ad.cache.AdRequestTracker
import tech.jalvalor.core_sdk.core.MediationManager
import ad.cache.getSspList
import ad.cache.FullScreenParallelTracker
import ad.cache.getAddOnAdUnits
import ad.cache.getFloorPriceAdUnit
import ad.cache.isFloorPriceAdUnitAvailable
import ad.cache.pickInHouseInfo
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import ad.cache.AdReturnedCache
import ad.cache.AdSource
import ad.cache.AdStats
import ad.cache.AdCache
import ad.cache.AdCacheLookup
import ad.cache.BidRequester
import ad.cache.ErrorReporter
import ad.cache.FrequencyCapper
import ad.cache.FrequencyCaps
import ad.cache.PriceCalculator
import ad.cache.clearBidForSsp
import ad.cache.isBidValid
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Holds no fields of its own: all state lives in the arguments, the atomic flags passed along, and
 * shared caches keyed by request id.
 */
object MediationLoader {
    /**
     * One waterfall step. attempt counts the short retries made when no SSP is available,
     * startIndex is the first adSources position to load, crackleInAppBid carries the current best
     * bid (an empty AdRequestInfo on the first pass from loadAd), bidOnly marks that the bid round
     * already ran, and total is the retry count that loadAd passes in. adsError is only forwarded
     * through the recursive calls here.
     */
    fun loadWaterfall(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        price: Double,
        notifyOnFail: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        attempt: Int,
        startIndex: Int,
        crackleInAppBid: AdRequestInfo,
        bidOnly: Boolean,
        adsError: AdsError,
        total: Int
    ) {
        // Any exception below is reported with code "2" and, only when notifyOnFail is set, ends
        // the caller's load through onAdLoadCompleted.
        try {
            // Get all SSPs that are allowed for this ad unit, except the in-house SSP
            val allowedSspEntries = AdCache.initializedSsps.entries.filter { (name, _) ->
                adUnitInfo.h.backing.contains(name) && name != "13"
            }

            // Keeps SSPs that support the first requested format as a banner or that can bid. Only
            // adFormat[0] is checked, and loadAd returns early on an empty list, so the index
            // exists on that path.
            val sspsWithFormatSupport = allowedSspEntries.filter { (_, ssp) ->
                ssp.isBannerAdSupported(adFormat[0]) || ssp.isBidSupported()
            }

            // The floor check uses the highest of the caller price, the current bid price and
            // adUnitInfo.f. For example, price 0.5, bid 1.2 and f 0.8 test every SSP at 1.2.
            val sspsWithFloorPrice = sspsWithFormatSupport.filter { (_, ssp) ->
                adUnitInfo.isFloorPriceAdUnitAvailable(context, ssp,
                    max(price, max(crackleInAppBid.price, adUnitInfo.f))
                )
            }

            // ifEmpty turns an empty result into null, so a single null check covers any of the
            // filters above removing every SSP.
            val availableSsps = sspsWithFloorPrice.filter { (name, _) ->
                !FrequencyCaps.isFreqCapped(name, adUnitInfo)
            }.ifEmpty { null }

            if (availableSsps == null) {
                // No SSP available: retry once after a short delay, otherwise finish the load
                if (attempt < 1) {
                    // The second pass runs 200 ms later with attempt 1, so at most one delayed
                    // retry happens before finishLoad is called.
                    TaskExecutor.runBackgroundTaskWithDelay({
                        loadWaterfall(
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            price,
                            notifyOnFail,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            attempt + 1,
                            startIndex,
                            crackleInAppBid,
                            bidOnly,
                            adsError,
                            total
                        )
                    }, 200L)
                } else {
                    // Finishing with zero counts and an empty sequence still lets finishLoad try a
                    // house ad, refresh, and schedule a retry through loadAd.
                    finishLoad(
                        context,
                        adFormat,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        price,
                        notifyOnFail,
                        isFirstAdRequest,
                        onAdLoadCompleted,
                        refreshAd,
                        startIndex,
                        0, 0,
                        crackleInAppBid,
                        bidOnly,
                        "",
                        total,
                        null
                    )
                }
                return
            }
            // When adUnitInfo.t is 1 and no bid round has run yet, bidding SSPs are asked for bids
            // before any waterfall load starts.
            if (adUnitInfo.t == 1 && !bidOnly) {
                val bidOnlySsps = availableSsps
                    .filter { (_, ssp) -> ssp.isBidSupported() }
                    .map { (_, ssp) -> ssp }
                    .toList()

                if (bidOnlySsps.isNotEmpty()) {
                    // Bid sources are built with an empty request id, unlike the waterfall sources
                    // below, which get adRequestId.
                    val adSourcesList = PriceCalculator.buildAdSources(bidOnlySsps, adUnitInfo, "", crackleInAppBid, price)

                    // Both callbacks re-enter loadWaterfall with bidOnly true, so this branch is
                    // skipped on the second pass. A successful bid replaces crackleInAppBid, while
                    // an error keeps the old bid and forwards the error.
                    BidRequester.requestBids(
                        context,
                        adSourcesList,
                        adFormat,
                        adUnitInfo,
                        notifyOnFail,
                        errorFunc = { error ->
                            loadWaterfall(
                                context, adFormat, adUnitInfo, adRequestId,
                                listener, price, notifyOnFail, isFirstAdRequest,
                                onAdLoadCompleted, refreshAd, attempt, startIndex,
                                crackleInAppBid, true, error, total
                            )
                        },
                        func = { bid ->
                            loadWaterfall(
                                context, adFormat, adUnitInfo, adRequestId,
                                listener, price, notifyOnFail, isFirstAdRequest,
                                onAdLoadCompleted, refreshAd, attempt, startIndex,
                                bid, true, adsError, total
                            )
                        }
                    )
                    // From here the waterfall continues only from the bid callbacks. If no
                    // available SSP can bid, execution falls through to the waterfall without a
                    // bid round.
                    return
                }
            }

            // Non-bid SSPs
            val nonBidSsps = if (adUnitInfo.t == 1) {
                // With t equal to 1, bidding SSPs are left out of the waterfall because their bid
                // already sits in crackleInAppBid. Otherwise every available SSP is a waterfall
                // source, and bidders request their bid later in loadFromSsp.
                availableSsps
                    .filter { (_, ssp) -> !ssp.isBidSupported() }
                    .map { (_, ssp) -> ssp }
                    .toList()
            } else {
                availableSsps.map { (_, ssp) -> ssp }.toList()
            }

            // Each AdSource pairs an SSP with a floorPrice. The comparator orders by that
            // floorPrice, and loadFromSsp receives it as customCPM.
            val adSources = PriceCalculator.buildAdSources(nonBidSsps, adUnitInfo, adRequestId, crackleInAppBid, price)

            // Create sspSequence
            val sspSequence = if (adUnitInfo.t == 1) {
                // For t equal to 1 the sequence is the bid's SSP name, then the waterfall SSP
                // names in built order, then the other bidders. For example, a bid from "A",
                // sources "B" and "C", and another bidder "D" give "ABCD". An empty sspName adds
                // nothing.
                buildString {
                    append(crackleInAppBid.sspName)
                    adSources.forEach { append(it.ssp.getName()) }
                    // Other bidders are appended after the waterfall names, skipping the bid's own
                    // SSP so it is not listed twice.
                    availableSsps
                        .filter { (_, ssp) -> ssp.isBidSupported() && ssp.getName() != crackleInAppBid.sspName }
                        .map { (_, ssp) -> ssp }
                        .toList()
                        .forEach { ssp -> append(ssp.getName()) }
                }
            } else {
                // Otherwise the names are joined in comparator order, highest floorPrice first.
                // Because ties are shuffled, the string can differ between calls with identical
                // inputs.
                adSources
                    .sortedWith(AdSourcePriorityComparator())
                    .joinToString(separator = "") { it.ssp.getName() }
            }
            // Counts the waterfall sources plus one when a bid SSP name is set, so three sources
            // and a bid give 4. trackSspFailure compares its failure count against this value.
            val totalSspsAttempted = adSources.size + (if (crackleInAppBid.sspName.isNotEmpty()) 1 else 0)

            // Reached when no waterfall source exists at or after startIndex. One such case is t
            // equal to 1 with every available SSP able to bid, which leaves adSources empty.
            if (startIndex >= adSources.size) {
                // Check if there was a valid preferred SSP
                if (crackleInAppBid.isBidValid()) {
                    // The bid's SSP is loaded only if it is still among the filtered, uncapped
                    // SSPs; otherwise the load finishes.
                    val preferredEntry = availableSsps.find { it.key == crackleInAppBid.sspName }
                    val ssp = preferredEntry?.value
                    if (ssp != null) {
                        // Load using the price of the in-app bid
                        loadFromSsp(
                            ssp,
                            context,
                            adFormat,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            price,
                            notifyOnFail,
                            isFirstAdRequest,
                            onAdLoadCompleted,
                            refreshAd,
                            startIndex,
                            adSources.size,
                            totalSspsAttempted,
                            crackleInAppBid.price,
                            crackleInAppBid,
                            bidOnly,
                            sspSequence,
                            total,
                            null
                        )
                    } else {
                        finishLoad(
                            context, adFormat, adUnitInfo, adRequestId, listener, price,
                            notifyOnFail, isFirstAdRequest, onAdLoadCompleted, refreshAd,
                            startIndex, adSources.size, totalSspsAttempted, crackleInAppBid,
                            bidOnly, "", total, null
                        )
                    }
                } else {
                    // No more SSPs left - finish the load
                    finishLoad(
                        context, adFormat, adUnitInfo, adRequestId, listener, price,
                        notifyOnFail, isFirstAdRequest, onAdLoadCompleted, refreshAd,
                        startIndex, adSources.size, totalSspsAttempted, crackleInAppBid,
                        bidOnly, "", total, null
                    )
                }
                // Returning here keeps the loop below from running with an out-of-range start.
                return
            }

            // Starts up to adUnitInfo.t sources from startIndex. With startIndex 0, t 3 and two
            // sources, indices 0 and 1 load and index 2 is skipped by getOrNull. With t equal to 1
            // only one source starts, and the next one comes through handleFailure.
            val endIndex = startIndex + adUnitInfo.t
            for (i in startIndex until endIndex) {
                val adSource: AdSource = adSources.getOrNull(i) ?: continue

                // Each call gets its own index. totalSspsWithResponse is adSources.size, which
                // handleFailure uses to decide whether a next index exists.
                loadFromSsp(
                    adSource.ssp, context, adFormat, adUnitInfo, adRequestId,
                    listener, price, notifyOnFail, isFirstAdRequest,
                    onAdLoadCompleted, refreshAd, i, adSources.size, totalSspsAttempted,
                    adSource.floorPrice, crackleInAppBid, bidOnly, sspSequence, total, null
                )
            }
        } catch (exception: Throwable) {
            // Report the error
            ErrorReporter.reportError(
                exception.stackTraceToString(),
                "CrackleMediationAdView_static_Function",
                "2"
            )
            // A load started with notifyOnFail false simply stops here without telling the caller.
            if (notifyOnFail) onAdLoadCompleted.invoke()
        }
    }
    /**
     * Resolves the ad unit id for one SSP, then either fails it at once, requests a bid first, or
     * loads directly. customCPM is the price used to pick the floor ad unit. finishLoad passes a
     * house ad as inHouseInfo; the other calls in this object forward whatever they received.
     */
    fun loadFromSsp(
        ssp: SSP,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        price: Double,
        notifyOnFail: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        index: Int,
        totalSspsWithResponse: Int,
        totalSspsAttempted: Int,
        customCPM: Double,
        crackleInAppBid: AdRequestInfo,
        bidOnly: Boolean,
        sspSequence: String,
        total: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            // The bid's placement id is used only when this SSP won the bid round and adUnitInfo.t
            // is 1. Every other case looks up an ad unit for customCPM.
            val adUnitId = if (crackleInAppBid.sspName == ssp.getName() && adUnitInfo.t == 1) {
                crackleInAppBid.placementId
            } else {
                adUnitInfo.getFloorPriceAdUnit(context, ssp, ssp.getName(), customCPM)
            }

            // getSspList returns a pair. Its second list must name this SSP for the load to go
            // ahead, and its first list is passed on as requestedFormats.
            val sspLists = context.getSspList(adFormat[0])

            // && binds tighter than ||. The SSP therefore fails if it is missing from the list, or
            // if no ad unit id was found and this is not a house-ad load.
            if (!sspLists.second.contains(ssp.getName()) || adUnitId.isEmpty() && inHouseInfo == null) {
                if (adUnitInfo.t == 1) {
                    // A fresh flag is passed, so handleFailure's once-only guard never blocks this
                    // call. handleFailure then advances the waterfall or tries the bid's SSP,
                    // while trackSspFailure below still counts the failure.
                    handleFailure(
                        AtomicBoolean(false), ssp.getName(), context, adFormat, adUnitInfo,
                        adRequestId, listener, price, notifyOnFail, isFirstAdRequest,
                        onAdLoadCompleted, refreshAd, index, totalSspsWithResponse,
                        totalSspsAttempted, crackleInAppBid, bidOnly, sspSequence, total, inHouseInfo
                    )
                }
                trackSspFailure(
                    context, adFormat, adUnitInfo, adRequestId,
                    listener, price, notifyOnFail, isFirstAdRequest,
                    onAdLoadCompleted, refreshAd, index, totalSspsWithResponse,
                    totalSspsAttempted, crackleInAppBid, bidOnly, sspSequence, total, inHouseInfo
                )
                // Neither a bid nor a banner request is made for a rejected SSP.
                return
            }

            // House-ad loads key the request by inHouseInfo.c instead of by the ad unit id.
            val bidKey = inHouseInfo?.c ?: adUnitId

            // Bidding SSPs loaded in a batch request a bid first
            if (ssp.isBidSupported() && adUnitInfo.t != 1) {
                // This call schedules the timeout before the bid is requested. The bid's answer
                // claims the timer's flag, so the timer ends only a bid that does not answer.
                val bidTimeoutListener = buildAdViewListener(
                    ssp.getName(), context, adFormat, adUnitInfo, adRequestId,
                    listener, price, notifyOnFail, isFirstAdRequest, onAdLoadCompleted,
                    refreshAd, index, totalSspsWithResponse, totalSspsAttempted,
                    crackleInAppBid, bidOnly, sspSequence, total, System.currentTimeMillis(), inHouseInfo
                )

                // Requests a bid for this one SSP at customCPM. On success, the bid's placementId
                // and price take the place of bidKey and customCPM, and the frequency cap is not
                // recorded for this load. On error, the SSP counts as a failure.
                BidRequester.requestBids(
                    context,
                    listOf(AdSource(ssp, customCPM)),
                    adFormat, adUnitInfo, notifyOnFail,
                    errorFunc = { _ ->
                        bidTimeoutListener.loaded.set(true)
                        trackSspFailure(
                            context, adFormat, adUnitInfo, adRequestId,
                            listener, price, notifyOnFail, isFirstAdRequest,
                            onAdLoadCompleted, refreshAd, index, totalSspsWithResponse,
                            totalSspsAttempted, crackleInAppBid, bidOnly, sspSequence,
                            total, inHouseInfo
                        )
                    },
                    func = { bid ->
                        bidTimeoutListener.loaded.set(true)
                        loadBannerFromSsp(
                            ssp, context, isFirstAdRequest, adUnitInfo, adFormat, adRequestId,
                            listener, price, notifyOnFail, onAdLoadCompleted, refreshAd, index,
                            totalSspsWithResponse, totalSspsAttempted, bidOnly, sspSequence,
                            total, inHouseInfo, bid.placementId, bid.price, bid,
                            sspLists.first, false
                        )
                    }
                )
                // Stops here so the direct load below does not also run for a bidding SSP. The
                // direct load records the frequency cap only for SSPs that cannot bid.
                return
            }

            // Load banner/normal ad
            loadBannerFromSsp(
                ssp, context, isFirstAdRequest, adUnitInfo, adFormat, adRequestId,
                listener, price, notifyOnFail, onAdLoadCompleted, refreshAd, index,
                totalSspsWithResponse, totalSspsAttempted, bidOnly, sspSequence,
                total, inHouseInfo, bidKey, customCPM, crackleInAppBid,
                sspLists.first, !ssp.isBidSupported()
            )

        } catch (exception: Throwable) {
            // Report the error
            ErrorReporter.reportError(
                exception.stackTraceToString(),
                "CrackleMediationAdView_static_Function",
                "3"
            )
            // Code "3" marks errors raised in this method; the caller is told only when
            // notifyOnFail is set.
            if (notifyOnFail) onAdLoadCompleted.invoke()
        }
    }

    /**
     * Reacts to one SSP failing or timing out. When called from the timer set up in
     * buildAdViewListener, isAdStatusReturned is the same flag given to that SSP's listener.
     * Afterwards it either loads the bid's SSP or restarts the waterfall at the next index.
     */
    fun handleFailure(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        price: Double,
        notifyOnFail: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        index: Int,
        totalSspsWithResponse: Int,
        totalSspsAttempted: Int,
        crackleInAppBid: AdRequestInfo,
        bidOnly: Boolean,
        sspSequence: String,
        total: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            // Nothing to do once the ad was returned or this failure was already handled
            if (AdReturnedCache.getIsAdReturned(adRequestId)) {
                // Once any ad was returned for this request id, later failures are ignored.
                return
            }

            // getAndSet claims the flag atomically, so of several calls sharing one flag only the
            // first continues.
            if (isAdStatusReturned.getAndSet(true)) return

            // With notifyOnFail set, a valid bid from another SSP is loaded next instead of
            // advancing the waterfall, using the bid price as customCPM and notifyOnFail true. If
            // that SSP is not initialized, nothing further happens here.
            if (notifyOnFail && crackleInAppBid.isBidValid() && crackleInAppBid.sspName != sspName) {
                val preferredSsp = AdCache.initializedSsps[crackleInAppBid.sspName]
                if (preferredSsp != null) {
                    loadFromSsp(
                        preferredSsp, context, adFormat, adUnitInfo, adRequestId,
                        listener, price, true, isFirstAdRequest, onAdLoadCompleted,
                        refreshAd, index, totalSspsWithResponse, totalSspsAttempted,
                        crackleInAppBid.price, crackleInAppBid, bidOnly, sspSequence, total, inHouseInfo
                    )
                }
            } else if (index < totalSspsWithResponse - 1) {
                // Moves to the next source. With index 1 and three sources, 1 < 2, so the
                // waterfall restarts at index 2. attempt is reset to 0, and the failed SSP's bid
                // is cleared with clearBidForSsp before the call.
                loadWaterfall(
                    context, adFormat, adUnitInfo, adRequestId, listener, price,
                    notifyOnFail, isFirstAdRequest, onAdLoadCompleted, refreshAd, 0,
                    index + 1, crackleInAppBid.clearBidForSsp(sspName), bidOnly,
                    AdErrors.internalError, total
                )
            } else {
                // After the last source, the bid's SSP gets a final chance under the same
                // conditions as above, but with notifyOnFail forwarded unchanged.
                if (crackleInAppBid.isBidValid() && crackleInAppBid.sspName != sspName) {
                    val preferredSsp = AdCache.initializedSsps[crackleInAppBid.sspName]
                    if (preferredSsp != null) {
                        loadFromSsp(
                            preferredSsp, context, adFormat, adUnitInfo, adRequestId,
                            listener, price, notifyOnFail, isFirstAdRequest, onAdLoadCompleted,
                            refreshAd, index, totalSspsWithResponse, totalSspsAttempted,
                            crackleInAppBid.price, crackleInAppBid, bidOnly, sspSequence, total, inHouseInfo
                        )
                    }
                }
            }
        } catch (exception: Throwable) {
            // Report the error
            ErrorReporter.reportError(
                exception.stackTraceToString(),
                "CrackleMediationAdView_static_Function",
                "5"
            )
            if (notifyOnFail) onAdLoadCompleted.invoke()
        }
    }

    /**
     * Creates the listener that one SSP load reports to and, when notifyOnFail is set, schedules a
     * timeout of adUnitInfo.aq ms. Both share a new isAdStatusReturned flag, so the timeout acts
     * only if that flag is still unclaimed. No timeout is set when aq is 0 or for a house-ad load.
     */
    fun buildAdViewListener(
        sspName: String,
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        price: Double,
        notifyOnFail: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        index: Int,
        totalSspsWithResponse: Int,
        totalSspsAttempted: Int,
        crackleInAppBid: AdRequestInfo,
        bidOnly: Boolean,
        sspSequence: String,
        total: Int,
        loadStartTime: Long,
        inHouseInfo: InHouseInfo?
    ): MediationAdViewListener {
        val isAdStatusReturned = AtomicBoolean(false)

        if (notifyOnFail) {
            try {
                // Schedule a timeout that moves on if the SSP does not answer in time
                if (adUnitInfo.aq != 0L && inHouseInfo == null) {
                    // With t equal to 1, the timeout runs handleFailure for this SSP, which moves
                    // the waterfall on.
                    if (adUnitInfo.t == 1) {
                        TaskExecutor.runBackgroundTaskWithDelay({
                            handleFailure(
                                isAdStatusReturned, sspName, context, adFormat, adUnitInfo,
                                adRequestId, listener, price, notifyOnFail, isFirstAdRequest,
                                onAdLoadCompleted, refreshAd, index, totalSspsWithResponse,
                                totalSspsAttempted, crackleInAppBid, bidOnly, sspSequence, total, inHouseInfo
                            )
                        }, adUnitInfo.aq)
                    } else if (index == 0) {
                        // For other values of t only the source at index 0 gets a timer. That
                        // single timer finishes the whole load if no ad was returned for the
                        // request and its flag is unclaimed, covering the batch started by the
                        // loop in loadWaterfall.
                        TaskExecutor.runBackgroundTaskWithDelay({
                            if (!AdReturnedCache.getIsAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                                finishLoad(
                                    context, adFormat, adUnitInfo, adRequestId, listener,
                                    price, notifyOnFail, isFirstAdRequest, onAdLoadCompleted,
                                    refreshAd, index, totalSspsWithResponse, totalSspsAttempted,
                                    crackleInAppBid, bidOnly, sspSequence, total, inHouseInfo
                                )
                            }
                        }, adUnitInfo.aq)
                    }
                }
            } catch (exception: Throwable) {
                // Report the error
                ErrorReporter.reportError(
                    exception.stackTraceToString(),
                    "CrackleMediationAdView_static_Function",
                    "4"
                )
                // No notifyOnFail check is needed here, since this block only runs when it is
                // true.
                onAdLoadCompleted.invoke()
            }
        }

        // The listener is returned even if scheduling the timeout threw, so the SSP load still
        // goes ahead.
        return MediationAdViewListener(
            adRequestId, crackleInAppBid, sspName, notifyOnFail, onAdLoadCompleted,
            isAdStatusReturned, adUnitInfo, loadStartTime, context, adFormat,
            listener, price, isFirstAdRequest, refreshAd, index, totalSspsWithResponse,
            totalSspsAttempted, bidOnly, sspSequence, total, inHouseInfo
        )
    }

    /**
     * Starts the SSP banner load and records the request. bidKey and customCPM hold either the
     * resolved ad unit and floor, or a bid's placement and price. shouldRegisterFreqCap decides
     * whether this load counts against the SSP's frequency cap.
     */
    fun loadBannerFromSsp(
        ssp: SSP,
        context: Context,
        isFirstAdRequest: AtomicBoolean,
        adUnitInfo: AdUnitInfo,
        adFormat: List<AdFormat>,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        price: Double,
        notifyOnFail: Boolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        index: Int,
        totalSspsWithResponse: Int,
        totalSspsAttempted: Int,
        bidOnly: Boolean,
        sspSequence: String,
        total: Int,
        inHouseInfo: InHouseInfo?,
        bidKey: String,
        customCPM: Double,
        crackleInAppBid: AdRequestInfo,
        requestedFormats: List<String>,
        shouldRegisterFreqCap: Boolean
    ) {
        try {
            // Use fresh format instances unless this is the first request and the ad unit keeps them
            val cloneFormats = if (isFirstAdRequest.get() && adUnitInfo.u) {
                adFormat
            } else {
                // B and LB are recreated empty, AB is recreated with its w and t, and any other
                // format passes through unchanged.
                adFormat.map { format ->
                    when (format) {
                        is AdFormat.B -> AdFormat.B()
                        is AdFormat.LB -> AdFormat.LB()
                        is AdFormat.AB -> AdFormat.AB(format.w, format.t)
                        else -> format
                    }
                }
            }

            // The listener receives the original adFormat, while the SSP receives cloneFormats.
            val adViewListener = buildAdViewListener(
                ssp.getName(), context, adFormat, adUnitInfo, adRequestId, listener,
                price, notifyOnFail, isFirstAdRequest, onAdLoadCompleted, refreshAd,
                index, totalSspsWithResponse, totalSspsAttempted, crackleInAppBid, bidOnly,
                sspSequence, total, System.currentTimeMillis(), inHouseInfo
            )

            // The payload comes from the house ad's d, e, f, l, m and n fields with nulls dropped,
            // or otherwise from the bid. Add-on ad units are looked up at customCPM only when the
            // SSP supports them for the first format.
            ssp.loadBannerAd(
                context,
                bidKey,
                cloneFormats,
                adViewListener,
                SspInitAction(context, adUnitInfo, ssp, inHouseInfo),
                ReportPriceWithNameLambda(adUnitInfo, ssp),
                customCPM,
                inHouseInfo?.let { listOfNotNull(it.d, it.e, it.f, it.l, it.m, it.n) } ?: crackleInAppBid.payload,
                if (ssp.isAddOnAdUnitIdSupported(adFormat[0]))
                    adUnitInfo.getAddOnAdUnits(context, ssp, customCPM)
                else emptyMap(),
                adUnitInfo.aq,
                AdCache.buildLoadParams(
                    context, ssp, bidKey, price, sspSequence,
                    notifyOnFail, requestedFormats
                ),
                adUnitInfo.k,
                AdCacheLookup.isNormalBannerCall(ssp.getName(), adUnitInfo),
                adUnitInfo.b,
                adRequestId
            )
            // Record the frequency cap only when requested
            if (shouldRegisterFreqCap) {
                FrequencyCaps.recordLoad(ssp.getName(), adUnitInfo)
            }
            // Stats are recorded after loadBannerAd returns, so a throw from that call skips both
            // this and the frequency cap above.
            AdStats.recordSspRequest(adUnitInfo.b, ssp.getName(), notifyOnFail)
        } catch (exception: Throwable) {
            // Report the error
            ErrorReporter.reportError(
                exception.stackTraceToString(),
                "CrackleMediationAdView_static_Function",
                "3F"
            )
            // Code "3F" separates errors here from those in loadFromSsp.
            if (notifyOnFail) onAdLoadCompleted.invoke()
        }
    }

    /**
     * Counts a failed SSP for the request and finishes the load once all expected SSPs have failed.
     */
    fun trackSspFailure(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        price: Double,
        notifyOnFail: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        index: Int,
        totalSspsWithResponse: Int,
        totalSspsAttempted: Int,
        crackleInAppBid: AdRequestInfo,
        bidOnly: Boolean,
        sspSequence: String,
        total: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            // The counter is keyed by adRequestId, so parallel loads of one request add to the
            // same count.
            FullScreenParallelTracker.incrementCounter(adRequestId)
            // With t equal to 1, every attempted SSP must fail. Otherwise at most t must fail: t 2
            // with 4 attempted needs 2 failures.
            val expectedFailures = if (adUnitInfo.t == 1) {
                totalSspsAttempted
            } else {
                min(totalSspsAttempted, adUnitInfo.t)
            }
            // Only the call that makes the count equal expectedFailures finishes the load. The
            // counter is removed first so the entry is not left behind.
            if (FullScreenParallelTracker.getFullScreenParallelCount(adRequestId) == expectedFailures) {
                FullScreenParallelTracker.removeCounter(adRequestId)
                finishLoad(
                    context, adFormat, adUnitInfo, adRequestId, listener, price,
                    notifyOnFail, isFirstAdRequest, onAdLoadCompleted, refreshAd,
                    index, totalSspsWithResponse, totalSspsAttempted, crackleInAppBid,
                    bidOnly, sspSequence, total, inHouseInfo
                )
                return
            }
        } catch (exception: Throwable) {
            // Report the error
            ErrorReporter.reportError(
                exception.stackTraceToString(),
                "CrackleMediationAdView_static_Function",
                "6"
            )
            if (notifyOnFail) onAdLoadCompleted.invoke()
        }
    }

    /**
     * Ends a load without a winner: tries the in-house SSP, refreshes, and schedules a retry.
     */
    fun finishLoad(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        price: Double,
        notifyOnFail: Boolean,
        isFirstAdRequest: AtomicBoolean,
        onAdLoadCompleted: () -> Unit,
        refreshAd: () -> Unit,
        index: Int,
        totalSspsWithResponse: Int,
        totalSspsAttempted: Int,
        crackleInAppBid: AdRequestInfo,
        bidOnly: Boolean,
        sspSequence: String,
        total: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            // The house ad is tried only once per round: the house load forwards its inHouseInfo,
            // so when it fails and comes back here this branch is skipped.
            if (inHouseInfo == null) {
                // The house ad is picked at the higher of price and adUnitInfo.f, and the same
                // value becomes its customCPM.
                val houseAd = adUnitInfo.pickInHouseInfo(max(price, adUnitInfo.f))
                if (houseAd != null) {
                    val ssp = AdCache.initializedSsps["13"]
                    if (ssp != null) {
                        loadFromSsp(
                            ssp, context, adFormat, adUnitInfo, adRequestId,
                            listener, price, notifyOnFail, isFirstAdRequest,
                            onAdLoadCompleted, refreshAd, index, totalSspsWithResponse,
                            totalSspsAttempted, max(price, adUnitInfo.f), crackleInAppBid,
                            bidOnly, sspSequence, total, houseAd
                        )
                        // Returning skips refresh, retry and notification until the house load
                        // itself finishes.
                        return
                    }
                }
            }
            // Refreshes only on the first round (total 0), and then only when this is not the
            // first request or MediationManager.pendingSspName is empty.
            if (total == 0 && (!isFirstAdRequest.get() || MediationManager.pendingSspName.isEmpty())) {
                refreshAd.invoke()
            }
            if (AdCache.shouldRetryLoad(adUnitInfo) &&
                !AdReturnedCache.getIsAdReturned(adRequestId) &&
                total < adUnitInfo.z
            ) {
                // Retries with a new request id and attempt total + 1. After the first round,
                // total 0 schedules attempt 1 with getRetryDelay(1). No retry is scheduled once
                // total reaches adUnitInfo.z or an ad was returned.
                TaskExecutor.runBackgroundTaskWithDelay({
                    // loadAd passes attempt on as loadWaterfall's total, which is how the retry
                    // count reaches the check above. The retry uses loadAd's defaults, so
                    // notifyOnFail is false and no callbacks are attached.
                    loadAd(
                        context,
                        adFormat.toMutableList(),
                        adUnitInfo,
                        AdRequestTracker.newRequestId(),
                        listener,
                        price,
                        attempt = total + 1
                    )
                }, MediationManager.getRetryDelay(total + 1))
            }
            // Whenever notifyOnFail is true, getAndSet clears isFirstAdRequest. The callback runs
            // if the flag was set or pendingSspName is empty.
            if (notifyOnFail && (isFirstAdRequest.getAndSet(false) || MediationManager.pendingSspName.isEmpty())) {
                onAdLoadCompleted.invoke()
                return
            }
        } catch (exception: Throwable) {
            // Report the error
            ErrorReporter.reportError(
                exception.stackTraceToString(),
                "CrackleMediationAdView_static_Function",
                "7"
            )
            if (notifyOnFail) onAdLoadCompleted.invoke()
        }
    }

    /**
     * Public entry point. The defaults make a silent load: a new request id, no listener, price 0
     * and notifyOnFail false. attempt is passed to loadWaterfall as total.
     */
    fun loadAd(
        context: Context,
        adFormat: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String = AdRequestTracker.newRequestId(),
        listener: CrackleAdViewAdListener? = null,
        price: Double = 0.0,
        notifyOnFail: Boolean = false,
        isFirstAdRequest: AtomicBoolean = AtomicBoolean(false),
        onAdLoadCompleted: () -> Unit = {},
        refreshAd: () -> Unit = {},
        attempt: Int = 0
    ) {
        // checkFrequencyCap is given two callbacks. cacheFunc reruns loadAd with attempt + 1, a
        // new request id and notifyOnFail at its default. func starts the waterfall at index 0
        // with an empty bid. recordRequest runs after the check returns.
        try {
            // An empty format list ends the load at once, which keeps the later adFormat[0]
            // lookups valid.
            if (adFormat.isEmpty()) {
                if (notifyOnFail) onAdLoadCompleted.invoke()
                return
            }

            // Check frequency cap first
            FrequencyCapper.checkFrequencyCap(
                adUnitInfo,
                listener,
                null,
                notifyOnFail,
                CrackleMediationAdView.initialized,
                cacheFunc = {
                    loadAd(
                        context,
                        adFormat,
                        adUnitInfo,
                        listener = listener,
                        price = price,
                        onAdLoadCompleted = onAdLoadCompleted,
                        refreshAd = refreshAd,
                        attempt = attempt + 1
                    )
                },
                func = {
                    loadWaterfall(
                        context, adFormat, adUnitInfo, adRequestId, listener,
                        price, notifyOnFail, isFirstAdRequest, onAdLoadCompleted,
                        refreshAd, 0, 0, AdRequestInfo(), false,
                        AdErrors.internalError, attempt
                    )
                }
            )

            // Record ad unit request for statistics tracking
            AdStats.recordRequest(adUnitInfo.b)

        } catch (exception: Throwable) {
            // Report the error
            ErrorReporter.reportError(
                exception.stackTraceToString(),
                "CrackleMediationAdView_static_Function",
                "1"
            )
            // Code "1" marks errors raised before the waterfall starts.
            if (notifyOnFail) onAdLoadCompleted.invoke()
        }
    }
}

// Orders ad sources by price, breaking ties randomly
class AdSourcePriorityComparator : Comparator<AdSource> {
    /**
     * Higher floor prices sort first. Equal prices come out in random order on each call.
     */
    override fun compare(a: AdSource, b: AdSource): Int {
        // Compare prices
        val comparison = b.floorPrice.compareTo(a.floorPrice)

        // Never returns 0: equal prices get 1 or -1 at random. Unequal prices compare b to a, so
        // with a at 2.0 and b at 1.5 the result is negative and a sorts first.
        return if (comparison == 0) {
            // If priorities are equal, randomize
            if (Math.random() > 0.5) 1 else -1
        } else {
            // Return priority comparison
            comparison
        }
    }
}
