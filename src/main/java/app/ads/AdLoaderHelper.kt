/*
 * Loads unified (banner) and native ads for one ad unit by walking the initialized SSPs, falling
 * back step by step until AdReturnedCache reports an ad for the request or retries run out.
 * loadBannerAds and loadNativeAds pass the frequency cap check and reach loadBannerSsps or
 * loadNativeSsps. Those methods either request bids or build a price-ordered waterfall, then hand
 * each chosen SSP to loadBannerFromSsp or loadNativeFromSsp. Failures return through
 * handleBannerFailure or handleNativeFailure, which advance the position or try the in-app bid,
 * and through FullScreenParallelTracker counters keyed by request ID. The last fallback may try an
 * in-house ad on SSP "13", then schedules a new request with retryCount raised by one.
 */
package app.ads

import ad.cache.AdRequestTracker
import ad.cache.getSspList
import ad.cache.getAddOnAdUnits
import ad.cache.getFloorPriceAdUnit
import ad.cache.isFloorPriceAdUnitAvailable
import ad.cache.pickInHouseInfo
import android.content.Context
import ad.cache.AdCacheLookup
import ad.cache.AdReturnedCache
import ad.cache.AdStats
import ad.cache.AdCache
import ad.cache.BidRequester
import ad.cache.ErrorReporter
import ad.cache.FrequencyCapper
import ad.cache.FrequencyCaps
import ad.cache.FullScreenParallelTracker
import ad.cache.clearBidForSsp
import ad.cache.isBidValid
import ad.cache.AdSource
import ad.cache.PriceCalculator
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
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
 * Holds the instance steps of the load chain, and the companion holds the rest. The class has no
 * fields, so all per-request state travels in the long parameter lists or in external caches keyed
 * by adRequestId. Companion code reaches the instance methods only through
 * CrackleAdLoader.adRequestHelper. The instance methods also route each single-SSP load through
 * that shared instance rather than through this.
 */
@Suppress("unused")
class AdLoaderHelper {

    /**
     * Picks which SSPs to try at the given waterfall position for a unified request. adFormats
     * must not be empty, because adFormats[0] is read; loadBannerAds skips empty lists. When t
     * equals 1 and isBidRequested is false, it asks the bidding SSPs for bids and stops. Otherwise
     * it builds the waterfall and starts up to t loads from position. Once position has passed the
     * waterfall, it tries the in-app bid or the final fallback.
     */
    fun loadBannerSsps(
        context: Context,
        adFormats: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        bidPrice: Double,
        isBiddingCall: Boolean,
        onAdLoadCompleted: () -> Unit,
        attempt: Int,
        position: Int,
        crackleInAppBid: AdRequestInfo,
        isBidRequested: Boolean,
        adsError: AdsError,
        retryCount: Int
    ) {
        // Eligibility needs all four filters. The key must appear in h.backing. The adapter must
        // support banners for the first format or support bidding. isFloorPriceAdUnitAvailable
        // must accept the combined floor. FrequencyCaps must not cap the key. takeIf turns an
        // empty result into null, so the branch below tests one value.
        try {
            // SSP "13" is kept out of the regular waterfall
            val eligible = AdCache.initializedSsps.entries
                .filter { adUnitInfo.h.backing.contains(it.key) && it.key != "13" }
                .filter { it.value.isBannerAdSupported(adFormats[0]) || it.value.isBidSupported() }
                .filter {
                    // The floor checked is the largest of bidPrice, the in-app bid price and f.
                    // For example, bidPrice 0.5, in-app price 1.2 and f 0.8 check each SSP at 1.2.
                    adUnitInfo.isFloorPriceAdUnitAvailable(context,
                        it.value,
                        maxOf(bidPrice, maxOf(crackleInAppBid.price, adUnitInfo.f))
                    )
                }
                .filter { !FrequencyCaps.isFreqCapped(it.key, adUnitInfo) }
                .takeIf { it.isNotEmpty() }

            // No SSP is eligible. With attempt 0, the same call is repeated after 200 ms through
            // retryBannerAdLoad, which passes attempt 1. If the set is still empty then, the else
            // branch runs, so each position gets exactly one delayed recheck.
            if (eligible == null) {
                if (attempt < 1) {
                    TaskExecutor.runBackgroundTaskWithDelay({
                        retryBannerAdLoad(
                            this,
                            context,
                            adFormats,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            attempt,
                            position,
                            crackleInAppBid,
                            isBidRequested,
                            adsError,
                            retryCount
                        )
                    }, 200L)
                } else {
                    // Final fallback with waterfallSize and totalCount both 0 and an empty
                    // sspSequence, because no waterfall was built. inHouseInfo is null, so the
                    // in-house SSP may still be tried.
                    loadBannerFromSspSequence(
                        context,
                        adFormats,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidPrice,
                        isBiddingCall,
                        onAdLoadCompleted,
                        position,
                        0,
                        0,
                        crackleInAppBid,
                        isBidRequested,
                        "",
                        retryCount,
                        null
                    )
                }
                return
            }

            // The bid round runs only when t equals 1 and isBidRequested is false. If no eligible
            // SSP supports bidding, control falls through to the waterfall below, which then
            // excludes bid-capable SSPs anyway.
            if (adUnitInfo.t == 1 && !isBidRequested) {
                val bidders = eligible.filter { it.value.isBidSupported() }.map { it.value }.toMutableList()
                if (bidders.isNotEmpty()) {
                    // The sources for the bid round are built with an empty request ID, unlike the
                    // waterfall below. This method returns without loading anything itself. The
                    // follow-up runs through the two action objects, which receive this call's
                    // full arguments.
                    BidRequester.requestBids(
                        context,
                        PriceCalculator.buildAdSources(bidders, adUnitInfo, "", crackleInAppBid, bidPrice),
                        adFormats,
                        adUnitInfo,
                        isBiddingCall,
                        BannerBidsLoadedAction(
                            context,
                            adFormats,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            attempt,
                            position,
                            crackleInAppBid,
                            retryCount
                        ),
                        MediationViewRetryAction(
                            context,
                            adFormats,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            attempt,
                            position,
                            adsError,
                            retryCount
                        )
                    )
                    return
                }
            }

            // With t equal to 1, bid-capable SSPs stay out of the waterfall. Otherwise every
            // eligible SSP is a waterfall candidate, and bid-capable ones get their single-source
            // bid later in loadBannerFromSsp.
            val waterfallSsps = if (adUnitInfo.t == 1) {
                eligible.filter { !it.value.isBidSupported() }.map { it.value }.toMutableList()
            } else {
                eligible.map { it.value }.toMutableList()
            }
            // buildAdSources turns the SSPs into entries carrying ssp and floorPrice. Its order
            // decides which entries the position loop below reaches first.
            val waterfall = PriceCalculator.buildAdSources(waterfallSsps, adUnitInfo, adRequestId, crackleInAppBid, bidPrice)
            // The sequence string joins SSP names with no separator and is passed down to
            // buildLoadParams. With t equal to 1, the order is the in-app bid's SSP, then the
            // waterfall SSPs, then the other bidders. For example, in-app "X", waterfall "A","B"
            // and bidder "C" give "XABC".
            val sspSequence = if (adUnitInfo.t == 1) {
                // Other bidders are filtered by name against the in-app SSP, so that name appears
                // only once, at the front.
                val otherBidders = eligible
                    .filter { it.value.isBidSupported() && it.value.getName() != crackleInAppBid.sspName }
                    .map { it.value }
                    .toMutableList()
                buildString {
                    append(crackleInAppBid.sspName)
                    for (bid in waterfall) {
                        append(bid.ssp.getName())
                    }
                    for (ssp in otherBidders) {
                        append(ssp.getName())
                    }
                }
            } else {
                // Otherwise names are ordered by descending floorPrice. For example, "A" at 1.0
                // and "B" at 2.0 give "BA". Ties keep waterfall order, because sortedByDescending
                // is stable.
                waterfall.sortedByDescending { it.floorPrice }.joinToString("") { it.ssp.getName() }
            }
            // The in-app bid counts as one more candidate
            val totalCount = waterfall.size + (if (crackleInAppBid.sspName.length <= 0) 0 else 1)

            // A position past the waterfall, such as position 3 with three entries, means every
            // waterfall entry was already started. Only the in-app bid or the final fallback is
            // left.
            if (position >= waterfall.size) {
                // isBidValid is checked before the SSP lookup, so an invalid bid goes straight to
                // the fallback below.
                if (crackleInAppBid.isBidValid()) {
                    // The in-app bid's SSP is used only if it survived the eligibility filters
                    // above. A capped or unavailable one drops to the fallback.
                    val ssp = eligible.firstOrNull { it.key == crackleInAppBid.sspName }?.value
                    if (ssp != null) {
                        // Loaded at the current position with the in-app price as floor.
                        // waterfallSize and totalCount still describe the full set, for the
                        // parallel counter.
                        CrackleAdLoader.adRequestHelper.loadBannerFromSsp(
                            ssp,
                            context,
                            adFormats,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            position,
                            waterfall.size,
                            totalCount,
                            crackleInAppBid.price,
                            crackleInAppBid,
                            isBidRequested,
                            sspSequence,
                            retryCount,
                            null
                        )
                        return
                    }
                }
                // Reached when the in-app bid is invalid or its SSP is not eligible. Unlike the
                // empty case above, the real waterfall size and totalCount are passed.
                loadBannerFromSspSequence(
                    context,
                    adFormats,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    bidPrice,
                    isBiddingCall,
                    onAdLoadCompleted,
                    position,
                    waterfall.size,
                    totalCount,
                    crackleInAppBid,
                    isBidRequested,
                    "",
                    retryCount,
                    null
                )
                return
            }

            // Starts up to t loads in parallel from position. With t 2 and position 0, indices 0
            // and 1 load. With t equal to 1, only index position loads, and later entries wait for
            // handleBannerFailure to advance the position.
            val end = adUnitInfo.t + position
            for (index in position until end) {
                // getOrNull skips indices past the waterfall. For example, t 3 at position 2 of a
                // three-entry waterfall starts one load.
                val bid = waterfall.getOrNull(index)
                if (bid != null) {
                    // Each parallel load gets its own index as position and its own floorPrice,
                    // while sharing the same sspSequence and totalCount.
                    CrackleAdLoader.adRequestHelper.loadBannerFromSsp(
                        bid.ssp,
                        context,
                        adFormats,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidPrice,
                        isBiddingCall,
                        onAdLoadCompleted,
                        index,
                        waterfall.size,
                        totalCount,
                        bid.floorPrice,
                        crackleInAppBid,
                        isBidRequested,
                        sspSequence,
                        retryCount,
                        null
                    )
                }
            }
        } catch (e: Throwable) {
            // Any throw is reported. Bidding callers still get onAdLoadCompleted, so their
            // completion fires even when loading fails. Non-bidding requests end here, with no
            // retry scheduled.
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdLoader_static_Function",
                "9"
            )
            if (isBiddingCall) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * Native counterpart of loadBannerSsps, with the same filters, bid round, waterfall and
     * parallel start. The differences: the format check is isNativeAdSupported, bids use
     * AdFormat.N, and every fallback goes to scheduleNativeRetry, which has no in-house step.
     */
    fun loadNativeSsps(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        bidPrice: Double,
        isBiddingCall: Boolean,
        onAdLoadCompleted: () -> Unit,
        attempt: Int,
        position: Int,
        crackleInAppBid: AdRequestInfo,
        isBidRequested: Boolean,
        adsError: AdsError,
        retryCount: Int
    ) {
        try {
            // SSP "13" is kept out of the regular waterfall
            val eligible = AdCache.initializedSsps.entries
                .filter { adUnitInfo.h.backing.contains(it.key) && it.key != "13" }
                .filter { it.value.isNativeAdSupported() || it.value.isBidSupported() }
                .filter {
                    adUnitInfo.isFloorPriceAdUnitAvailable(context,
                        it.value,
                        maxOf(bidPrice, maxOf(crackleInAppBid.price, adUnitInfo.f))
                    )
                }
                .filter { !FrequencyCaps.isFreqCapped(it.key, adUnitInfo) }
                .takeIf { it.isNotEmpty() }

            if (eligible == null) {
                if (attempt < 1) {
                    TaskExecutor.runBackgroundTaskWithDelay({
                        retryNativeAdLoad(
                            this,
                            context,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            attempt,
                            position,
                            crackleInAppBid,
                            isBidRequested,
                            adsError,
                            retryCount
                        )
                    }, 200L)
                } else {
                    // After the one delayed recheck, the native path schedules a fresh request
                    // directly, without the in-house attempt that the banner path makes.
                    scheduleNativeRetry(
                        context,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidPrice,
                        isBiddingCall,
                        onAdLoadCompleted,
                        retryCount
                    )
                }
                return
            }

            if (adUnitInfo.t == 1 && !isBidRequested) {
                val bidders = eligible.filter { it.value.isBidSupported() }.map { it.value }.toMutableList()
                if (bidders.isNotEmpty()) {
                    // The format list is fixed to AdFormat.N. The two continuation objects receive
                    // the same position context as the banner ones, except for adFormats.
                    BidRequester.requestBids(
                        context,
                        PriceCalculator.buildAdSources(bidders, adUnitInfo, "", crackleInAppBid, bidPrice),
                        listOf(AdFormat.N),
                        adUnitInfo,
                        isBiddingCall,
                        AdViewErrorHandler(
                            context,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            attempt,
                            position,
                            crackleInAppBid,
                            retryCount
                        ),
                        AdViewLoadLambda(
                            context,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            attempt,
                            position,
                            adsError,
                            retryCount
                        )
                    )
                    return
                }
            }

            val waterfallSsps = if (adUnitInfo.t == 1) {
                eligible.filter { !it.value.isBidSupported() }.map { it.value }.toMutableList()
            } else {
                eligible.map { it.value }.toMutableList()
            }
            val waterfall = PriceCalculator.buildAdSources(waterfallSsps, adUnitInfo, adRequestId, crackleInAppBid, bidPrice)
            val sspSequence = if (adUnitInfo.t == 1) {
                val otherBidders = eligible
                    .filter { it.value.isBidSupported() && it.value.getName() != crackleInAppBid.sspName }
                    .map { it.value }
                    .toMutableList()
                buildString {
                    append(crackleInAppBid.sspName)
                    for (bid in waterfall) {
                        append(bid.ssp.getName())
                    }
                    for (ssp in otherBidders) {
                        append(ssp.getName())
                    }
                }
            } else {
                waterfall.sortedByDescending { it.floorPrice }.joinToString("") { it.ssp.getName() }
            }
            // The in-app bid counts as one more candidate
            val totalCount = waterfall.size + (if (crackleInAppBid.sspName.length <= 0) 0 else 1)

            if (position >= waterfall.size) {
                if (crackleInAppBid.isBidValid()) {
                    val ssp = eligible.firstOrNull { it.key == crackleInAppBid.sspName }?.value
                    if (ssp != null) {
                        CrackleAdLoader.adRequestHelper.loadNativeFromSsp(
                            ssp,
                            context,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            position,
                            waterfall.size,
                            totalCount,
                            crackleInAppBid.price,
                            crackleInAppBid,
                            isBidRequested,
                            sspSequence,
                            retryCount
                        )
                        return
                    }
                }
                // The waterfall is exhausted and no usable in-app bid exists, so only the delayed
                // retry remains. No parallel counter is involved on this path.
                scheduleNativeRetry(
                    context,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    bidPrice,
                    isBiddingCall,
                    onAdLoadCompleted,
                    retryCount
                )
                return
            }

            // Same fan-out as the banner loop: up to t native loads starting at position, each
            // with its own index and floor.
            val end = adUnitInfo.t + position
            for (index in position until end) {
                val bid = waterfall.getOrNull(index)
                if (bid != null) {
                    CrackleAdLoader.adRequestHelper.loadNativeFromSsp(
                        bid.ssp,
                        context,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidPrice,
                        isBiddingCall,
                        onAdLoadCompleted,
                        index,
                        waterfall.size,
                        totalCount,
                        bid.floorPrice,
                        crackleInAppBid,
                        isBidRequested,
                        sspSequence,
                        retryCount
                    )
                }
            }
        } catch (e: Throwable) {
            // Same error policy as the banner path. The error is reported, and only bidding calls
            // are completed.
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdLoader_static_Function",
                "2"
            )
            if (isBiddingCall) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * Loads one unified ad from a single SSP, or routes to failure handling when that SSP cannot
     * serve. The SSP must appear in the second list from getSspList for adFormats[0], and it must
     * have a placement ID or in-house info. Bid-capable SSPs outside t equal 1 go through a
     * one-source bid first, and all others load directly. inHouseInfo is non-null only on the
     * in-house attempt from loadBannerFromSspSequence or on calls that forward it.
     */
    fun loadBannerFromSsp(
        ssp: SSP,
        context: Context,
        adFormats: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        bidPrice: Double,
        isBiddingCall: Boolean,
        onAdLoadCompleted: () -> Unit,
        position: Int,
        waterfallSize: Int,
        totalCount: Int,
        floorPrice: Double,
        crackleInAppBid: AdRequestInfo,
        isBidRequested: Boolean,
        sspSequence: String,
        retryCount: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            // The in-app bid's own placement is used only when this SSP won that bid and t equals
            // 1. Otherwise getFloorPriceAdUnit picks this SSP's placement at floorPrice, and an
            // empty result fails the check below.
            val placementId = if (crackleInAppBid.sspName == ssp.getName() && adUnitInfo.t == 1) {
                crackleInAppBid.placementId
            } else {
                adUnitInfo.getFloorPriceAdUnit(context, ssp, ssp.getName(), floorPrice)
            }
            // getSspList returns a pair. The second list decides whether this SSP may load at all.
            // The first list is forwarded unchanged as supportedSsps to buildLoadParams.
            val sspLists = context.getSspList(adFormats[0])
            // In-house loads pass with an empty placement ID. Below, inHouseInfo.c replaces the
            // placement whenever c is not null.
            if (sspLists.second.contains(ssp.getName()) && (placementId.length > 0 || inHouseInfo != null)) {
                if (ssp.isBidSupported() && adUnitInfo.t != 1) {
                    // Built before the bid request, with its own new flag. For a bidding call with
                    // nonzero aq and no in-house info, this arms the delayed fallback timer.
                    buildUnifiedAdLoader(
                        ssp.getName(),
                        context,
                        adFormats,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidPrice,
                        isBiddingCall,
                        onAdLoadCompleted,
                        position,
                        waterfallSize,
                        totalCount,
                        crackleInAppBid,
                        isBidRequested,
                        sspSequence,
                        retryCount,
                        System.currentTimeMillis(),
                        inHouseInfo
                    )
                    // The bid covers only this SSP at the given floor. The two action objects
                    // receive sspLists and the full position context for the follow-up.
                    BidRequester.requestBids(
                        context,
                        listOf(AdSource(ssp, floorPrice)),
                        adFormats,
                        adUnitInfo,
                        isBiddingCall,
                        AdLoaderFailureAction(
                            context,
                            adFormats,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            position,
                            waterfallSize,
                            totalCount,
                            crackleInAppBid,
                            isBidRequested,
                            sspSequence,
                            retryCount,
                            inHouseInfo
                        ),
                        LoadAdViewResultLambda(
                            sspLists,
                            ssp,
                            context,
                            adUnitInfo,
                            adFormats,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            position,
                            waterfallSize,
                            totalCount,
                            isBidRequested,
                            sspSequence,
                            retryCount,
                            inHouseInfo
                        )
                    )
                    return
                }
                // Direct load. isLast is true only for SSPs without bidding support, so only those
                // reach FrequencyCaps.recordLoad.
                loadUnifiedAdFromSsp(
                    ssp,
                    context,
                    adUnitInfo,
                    adFormats,
                    adRequestId,
                    listener,
                    bidPrice,
                    isBiddingCall,
                    onAdLoadCompleted,
                    position,
                    waterfallSize,
                    totalCount,
                    isBidRequested,
                    sspSequence,
                    retryCount,
                    inHouseInfo,
                    inHouseInfo?.c ?: placementId,
                    floorPrice,
                    crackleInAppBid,
                    sspLists.first,
                    !ssp.isBidSupported()
                )
                return
            }
            // The SSP cannot serve. With t equal to 1, failure handling runs with a fresh flag, so
            // only AdReturnedCache can stop it. In every mode, this slot is then counted toward
            // the parallel total.
            if (adUnitInfo.t == 1) {
                handleBannerFailure(
                    AtomicBoolean(false),
                    ssp.getName(),
                    context,
                    adFormats,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    bidPrice,
                    isBiddingCall,
                    onAdLoadCompleted,
                    position,
                    waterfallSize,
                    totalCount,
                    crackleInAppBid,
                    isBidRequested,
                    sspSequence,
                    retryCount,
                    inHouseInfo
                )
            }
            // loadBannerSequence adds one to the per-request counter. It runs the final fallback
            // once the target number of slots has reported.
            loadBannerSequence(
                context,
                adFormats,
                adUnitInfo,
                adRequestId,
                listener,
                bidPrice,
                isBiddingCall,
                onAdLoadCompleted,
                position,
                waterfallSize,
                totalCount,
                crackleInAppBid,
                isBidRequested,
                sspSequence,
                retryCount,
                inHouseInfo
            )
        } catch (e: Throwable) {
            // Same policy as the other catch blocks: report the error, and complete only bidding
            // calls.
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdLoader_static_Function",
                "10"
            )
            if (isBiddingCall) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * Native counterpart of loadBannerFromSsp. A native SSP always needs a non-empty placement ID,
     * because there is no in-house exception. Failures are counted through tryNativeSequence.
     */
    fun loadNativeFromSsp(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        bidPrice: Double,
        isBiddingCall: Boolean,
        onAdLoadCompleted: () -> Unit,
        position: Int,
        waterfallSize: Int,
        totalCount: Int,
        floorPrice: Double,
        crackleInAppBid: AdRequestInfo,
        isBidRequested: Boolean,
        sspSequence: String,
        retryCount: Int
    ) {
        try {
            val placementId = if (crackleInAppBid.sspName == ssp.getName() && adUnitInfo.t == 1) {
                crackleInAppBid.placementId
            } else {
                adUnitInfo.getFloorPriceAdUnit(context, ssp, ssp.getName(), floorPrice)
            }
            val nativeFormat = AdFormat.N
            val sspLists = context.getSspList(nativeFormat)
            if (sspLists.second.contains(ssp.getName()) && placementId.length > 0) {
                if (ssp.isBidSupported() && adUnitInfo.t != 1) {
                    buildNativeAdLoader(
                        ssp.getName(),
                        context,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidPrice,
                        isBiddingCall,
                        onAdLoadCompleted,
                        position,
                        waterfallSize,
                        totalCount,
                        crackleInAppBid,
                        isBidRequested,
                        sspSequence,
                        retryCount,
                        System.currentTimeMillis()
                    )
                    // LoadFailureAction receives only retryCount and totalCount of the position
                    // context, unlike the banner failure action, which gets position,
                    // waterfallSize and sspSequence too.
                    BidRequester.requestBids(
                        context,
                        listOf(AdSource(ssp, floorPrice)),
                        listOf(nativeFormat),
                        adUnitInfo,
                        isBiddingCall,
                        LoadFailureAction(
                            context,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            retryCount,
                            totalCount
                        ),
                        ViewAdLoadAction(
                            sspLists,
                            ssp,
                            context,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            position,
                            waterfallSize,
                            totalCount,
                            isBidRequested,
                            sspSequence,
                            retryCount
                        )
                    )
                    return
                }
                // Direct native load, with the same isLast rule as the banner path.
                loadNativeAdFromSsp(
                    ssp,
                    context,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    bidPrice,
                    isBiddingCall,
                    onAdLoadCompleted,
                    position,
                    waterfallSize,
                    totalCount,
                    isBidRequested,
                    sspSequence,
                    retryCount,
                    placementId,
                    floorPrice,
                    crackleInAppBid,
                    sspLists.first,
                    !ssp.isBidSupported()
                )
                return
            }
            // With t equal to 1, handleNativeFailure runs with a fresh flag. In every mode, the
            // slot is then counted, and the retry is scheduled once all slots have reported.
            if (adUnitInfo.t == 1) {
                handleNativeFailure(
                    AtomicBoolean(false),
                    ssp.getName(),
                    context,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    bidPrice,
                    isBiddingCall,
                    onAdLoadCompleted,
                    position,
                    waterfallSize,
                    totalCount,
                    crackleInAppBid,
                    isBidRequested,
                    sspSequence,
                    retryCount
                )
            }
            tryNativeSequence(
                context,
                adUnitInfo,
                adRequestId,
                listener,
                bidPrice,
                isBiddingCall,
                onAdLoadCompleted,
                retryCount,
                totalCount
            )
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdLoader_static_Function",
                "3"
            )
            if (isBiddingCall) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * Decides the next step after one SSP fails to deliver. It acts only if no ad was returned for
     * adRequestId and isAdStatusReturned was still false. getAndSet makes the first caller on a
     * shared flag win, and later callers do nothing. Bidding calls with a valid in-app bid from
     * another SSP jump to that SSP. Otherwise the waterfall advances one position, and at the last
     * position the in-app bid is tried.
     */
    fun handleBannerFailure(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adFormats: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        bidPrice: Double,
        isBiddingCall: Boolean,
        onAdLoadCompleted: () -> Unit,
        position: Int,
        waterfallSize: Int,
        totalCount: Int,
        crackleInAppBid: AdRequestInfo,
        isBidRequested: Boolean,
        sspSequence: String,
        retryCount: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            // AdReturnedCache is checked first. When an ad was already returned, the short-circuit
            // leaves the flag unset.
            if (!AdReturnedCache.getIsAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                // In a bidding call, the in-app bid's SSP is preferred over the waterfall when the
                // bid is valid and did not come from the SSP that just failed. If that SSP is
                // missing from initializedSsps, nothing further happens in this method.
                if (isBiddingCall && crackleInAppBid.isBidValid() && crackleInAppBid.sspName != sspName) {
                    val ssp = AdCache.initializedSsps[crackleInAppBid.sspName]
                    if (ssp != null) {
                        // Passing true matches isBiddingCall, which this branch already requires.
                        // The floor is the in-app price.
                        CrackleAdLoader.adRequestHelper.loadBannerFromSsp(
                            ssp,
                            context,
                            adFormats,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            true,
                            onAdLoadCompleted,
                            position,
                            waterfallSize,
                            totalCount,
                            crackleInAppBid.price,
                            crackleInAppBid,
                            isBidRequested,
                            sspSequence,
                            retryCount,
                            inHouseInfo
                        )
                        return
                    }
                } else {
                    // Moves to the next waterfall entry while one remains. For example with
                    // waterfallSize 3, positions 0 and 1 advance and position 2 falls through to
                    // the in-app bid. attempt restarts at 0, and the failed SSP is passed to
                    // clearBidForSsp.
                    if (position < waterfallSize - 1) {
                        loadBannerSsps(
                            context,
                            adFormats,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            0,
                            position + 1,
                            crackleInAppBid.clearBidForSsp(sspName),
                            isBidRequested,
                            AdErrors.internalError,
                            retryCount
                        )
                        return
                    }
                    // At the last waterfall position, a valid in-app bid from another SSP is
                    // tried. If the bid is invalid, belongs to the failed SSP, or its SSP is not
                    // initialized, this method does nothing more.
                    if (crackleInAppBid.isBidValid() && crackleInAppBid.sspName != sspName) {
                        val ssp = AdCache.initializedSsps[crackleInAppBid.sspName]
                        if (ssp != null) {
                            CrackleAdLoader.adRequestHelper.loadBannerFromSsp(
                                ssp,
                                context,
                                adFormats,
                                adUnitInfo,
                                adRequestId,
                                listener,
                                bidPrice,
                                isBiddingCall,
                                onAdLoadCompleted,
                                position,
                                waterfallSize,
                                totalCount,
                                crackleInAppBid.price,
                                crackleInAppBid,
                                isBidRequested,
                                sspSequence,
                                retryCount,
                                inHouseInfo
                            )
                            return
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdLoader_static_Function",
                "12"
            )
            if (isBiddingCall) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * Native counterpart of handleBannerFailure, with the same gate, in-app bid preference and
     * position rule. Advancing calls loadNativeSsps, so no in-house step follows.
     */
    fun handleNativeFailure(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdViewAdListener?,
        bidPrice: Double,
        isBiddingCall: Boolean,
        onAdLoadCompleted: () -> Unit,
        position: Int,
        waterfallSize: Int,
        totalCount: Int,
        crackleInAppBid: AdRequestInfo,
        isBidRequested: Boolean,
        sspSequence: String,
        retryCount: Int
    ) {
        try {
            if (!AdReturnedCache.getIsAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                if (isBiddingCall && crackleInAppBid.isBidValid() && crackleInAppBid.sspName != sspName) {
                    val ssp = AdCache.initializedSsps[crackleInAppBid.sspName]
                    if (ssp != null) {
                        CrackleAdLoader.adRequestHelper.loadNativeFromSsp(
                            ssp,
                            context,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            true,
                            onAdLoadCompleted,
                            position,
                            waterfallSize,
                            totalCount,
                            crackleInAppBid.price,
                            crackleInAppBid,
                            isBidRequested,
                            sspSequence,
                            retryCount
                        )
                        return
                    }
                } else {
                    if (position < waterfallSize - 1) {
                        loadNativeSsps(
                            context,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            0,
                            position + 1,
                            crackleInAppBid.clearBidForSsp(sspName),
                            isBidRequested,
                            AdErrors.internalError,
                            retryCount
                        )
                        return
                    }
                    if (crackleInAppBid.isBidValid() && crackleInAppBid.sspName != sspName) {
                        val ssp = AdCache.initializedSsps[crackleInAppBid.sspName]
                        if (ssp != null) {
                            CrackleAdLoader.adRequestHelper.loadNativeFromSsp(
                                ssp,
                                context,
                                adUnitInfo,
                                adRequestId,
                                listener,
                                bidPrice,
                                isBiddingCall,
                                onAdLoadCompleted,
                                position,
                                waterfallSize,
                                totalCount,
                                crackleInAppBid.price,
                                crackleInAppBid,
                                isBidRequested,
                                sspSequence,
                                retryCount
                            )
                            return
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(
                e.stackTraceToString(),
                "CrackleAdLoader_static_Function",
                "5"
            )
            if (isBiddingCall) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    companion object {
        /**
         * Creates the AdViewListener handed to a native SSP. For bidding calls, it also arms a
         * timeout that fires after aq milliseconds. A fresh AtomicBoolean is shared by the
         * listener and the delayed task, and the task acts only if it is first to set the flag.
         * Non-bidding calls, or aq 0, get only the listener.
         */
        fun buildNativeAdLoader(
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            isBiddingCall: Boolean,
            onAdLoadCompleted: () -> Unit,
            position: Int,
            waterfallSize: Int,
            totalCount: Int,
            crackleInAppBid: AdRequestInfo,
            isBidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            crackleAdCacheCrrentTime: Long
        ): AdViewListener {
            val isAdStatusReturned = AtomicBoolean(false)
            if (isBiddingCall) {
                try {
                    // aq 0 disables the timeout entirely.
                    if (adUnitInfo.aq != 0L) {
                        // With t equal to 1, expiry is treated as this SSP's failure through
                        // handleNativeFailure. Otherwise only the load at position 0 arms a timer,
                        // and on expiry it goes straight to scheduleNativeRetry.
                        if (adUnitInfo.t == 1) {
                            TaskExecutor.runBackgroundTaskWithDelay({
                                runNativeSsp(
                                    isAdStatusReturned,
                                    sspName,
                                    context,
                                    adUnitInfo,
                                    adRequestId,
                                    listener,
                                    bidPrice,
                                    isBiddingCall,
                                    onAdLoadCompleted,
                                    position,
                                    waterfallSize,
                                    totalCount,
                                    crackleInAppBid,
                                    isBidRequested,
                                    sspSequence,
                                    retryCount
                                )
                            }, adUnitInfo.aq)
                        } else if (position == 0) {
                            TaskExecutor.runBackgroundTaskWithDelay({
                                runNativeIfPending(
                                    adRequestId,
                                    isAdStatusReturned,
                                    context,
                                    adUnitInfo,
                                    listener,
                                    bidPrice,
                                    isBiddingCall,
                                    onAdLoadCompleted,
                                    retryCount
                                )
                            }, adUnitInfo.aq)
                        }
                    }
                } catch (e: Throwable) {
                    // Invoked without a check because this block runs only for bidding calls. The
                    // listener is still returned afterwards.
                    ErrorReporter.reportError(
                        e.stackTraceToString(),
                        "CrackleAdLoader_static_Function",
                        "4"
                    )
                    onAdLoadCompleted.invoke()
                }
            }
            return AdViewListener(
                adRequestId,
                crackleInAppBid,
                sspName,
                isBiddingCall,
                onAdLoadCompleted,
                isAdStatusReturned,
                adUnitInfo,
                crackleAdCacheCrrentTime,
                context,
                listener,
                bidPrice,
                position,
                waterfallSize,
                totalCount,
                isBidRequested,
                sspSequence,
                retryCount
            )
        }

        /**
         * Unified counterpart of buildNativeAdLoader, returning AdViewCallbacks. In-house loads,
         * where inHouseInfo is non-null, never arm the timeout. The position-0 timeout goes
         * through runBannerIfPending to loadBannerFromSspSequence, so the in-house step and retry
         * still apply.
         */
        fun buildUnifiedAdLoader(
            sspName: String,
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            isBiddingCall: Boolean,
            onAdLoadCompleted: () -> Unit,
            position: Int,
            waterfallSize: Int,
            totalCount: Int,
            crackleInAppBid: AdRequestInfo,
            isBidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            crackleAdCacheCrrentTime: Long,
            inHouseInfo: InHouseInfo?
        ): AdViewCallbacks {
            val isAdStatusReturned = AtomicBoolean(false)
            if (isBiddingCall) {
                try {
                    if (adUnitInfo.aq != 0L && inHouseInfo == null) {
                        if (adUnitInfo.t == 1) {
                            TaskExecutor.runBackgroundTaskWithDelay({
                                runBannerSsp(
                                    isAdStatusReturned,
                                    sspName,
                                    context,
                                    adFormats,
                                    adUnitInfo,
                                    adRequestId,
                                    listener,
                                    bidPrice,
                                    isBiddingCall,
                                    onAdLoadCompleted,
                                    position,
                                    waterfallSize,
                                    totalCount,
                                    crackleInAppBid,
                                    isBidRequested,
                                    sspSequence,
                                    retryCount,
                                    inHouseInfo
                                )
                            }, adUnitInfo.aq)
                        } else if (position == 0) {
                            // Of the loads started together from position 0, only the one at index
                            // 0 arms a timer.
                            TaskExecutor.runBackgroundTaskWithDelay({
                                runBannerIfPending(
                                    adRequestId,
                                    isAdStatusReturned,
                                    context,
                                    adFormats,
                                    adUnitInfo,
                                    listener,
                                    bidPrice,
                                    isBiddingCall,
                                    onAdLoadCompleted,
                                    position,
                                    waterfallSize,
                                    totalCount,
                                    crackleInAppBid,
                                    isBidRequested,
                                    sspSequence,
                                    retryCount,
                                    inHouseInfo
                                )
                            }, adUnitInfo.aq)
                        }
                    }
                } catch (e: Throwable) {
                    ErrorReporter.reportError(
                        e.stackTraceToString(),
                        "CrackleAdLoader_static_Function",
                        "11"
                    )
                    onAdLoadCompleted.invoke()
                }
            }
            return AdViewCallbacks(
                adRequestId,
                crackleInAppBid,
                sspName,
                isBiddingCall,
                onAdLoadCompleted,
                isAdStatusReturned,
                adUnitInfo,
                crackleAdCacheCrrentTime,
                context,
                adFormats,
                listener,
                bidPrice,
                position,
                waterfallSize,
                totalCount,
                isBidRequested,
                sspSequence,
                retryCount,
                inHouseInfo
            )
        }

        /**
         * Companion code has no instance, so the helper is passed in. attempt rises by one, which
         * makes the next empty eligibility check take the fallback instead of waiting again.
         */
        fun retryBannerAdLoad(
            adRequestHelper: AdLoaderHelper,
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            isBiddingCall: Boolean,
            onAdLoadCompleted: () -> Unit,
            attempt: Int,
            position: Int,
            crackleInAppBid: AdRequestInfo,
            isBidRequested: Boolean,
            adsError: AdsError,
            retryCount: Int
        ) {
            adRequestHelper.loadBannerSsps(
                context,
                adFormats,
                adUnitInfo,
                adRequestId,
                listener,
                bidPrice,
                isBiddingCall,
                onAdLoadCompleted,
                attempt + 1,
                position,
                crackleInAppBid,
                isBidRequested,
                adsError,
                retryCount
            )
        }

        /**
         * Native form of retryBannerAdLoad, with the same attempt increment.
         */
        fun retryNativeAdLoad(
            adRequestHelper: AdLoaderHelper,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            isBiddingCall: Boolean,
            onAdLoadCompleted: () -> Unit,
            attempt: Int,
            position: Int,
            crackleInAppBid: AdRequestInfo,
            isBidRequested: Boolean,
            adsError: AdsError,
            retryCount: Int
        ) {
            adRequestHelper.loadNativeSsps(
                context,
                adUnitInfo,
                adRequestId,
                listener,
                bidPrice,
                isBiddingCall,
                onAdLoadCompleted,
                attempt + 1,
                position,
                crackleInAppBid,
                isBidRequested,
                adsError,
                retryCount
            )
        }

        /**
         * Entry point for unified loads. The defaults create a new request ID and a non-bidding
         * call with an empty completion. The frequency cap check receives ViewRetryAction and
         * AdViewLoadDispatchLambda as its continuations.
         */
        fun loadBannerAds(
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String = AdRequestTracker.newRequestId(),
            listener: CrackleAdViewAdListener? = null,
            bidPrice: Double = 0.0,
            isBiddingCall: Boolean = false,
            onAdLoadCompleted: () -> Unit = {},
            retryCount: Int = 0
        ) {
            try {
                // An empty format list loads nothing, because later steps read adFormats[0].
                // Bidding callers are still completed.
                if (adFormats.isNotEmpty()) {
                    FrequencyCapper.checkFrequencyCap(
                        adUnitInfo,
                        listener,
                        null,
                        isBiddingCall,
                        CrackleAdLoader.debugEnabled,
                        ViewRetryAction(
                            context,
                            adFormats,
                            adUnitInfo,
                            listener,
                            bidPrice,
                            onAdLoadCompleted,
                            retryCount
                        ),
                        AdViewLoadDispatchLambda(
                            context,
                            adFormats,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            bidPrice,
                            isBiddingCall,
                            onAdLoadCompleted,
                            retryCount
                        )
                    )
                    // Recorded whenever checkFrequencyCap returns without throwing, keyed by b.
                    AdStats.recordRequest(adUnitInfo.b)
                } else if (isBiddingCall) {
                    onAdLoadCompleted.invoke()
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "8"
                )
                if (isBiddingCall) {
                    onAdLoadCompleted.invoke()
                }
            }
        }

        /**
         * Final fallback for a unified request once the waterfall and in-app bid are spent. When
         * inHouseInfo is null, it first tries one in-house ad on SSP "13" and returns early on
         * that path, without scheduling a retry or completing. Otherwise it schedules a delayed
         * new request while AdCache.shouldRetryLoad allows it, no ad was returned, and retryCount
         * is below z. It then completes bidding callers.
         */
        fun loadBannerFromSspSequence(
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            isBiddingCall: Boolean,
            onAdLoadCompleted: () -> Unit,
            position: Int,
            waterfallSize: Int,
            totalCount: Int,
            crackleInAppBid: AdRequestInfo,
            isBidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseInfo: InHouseInfo?
        ) {
            try {
                // Try SSP "13" first when an in-house ad matches the price
                if (inHouseInfo == null) {
                    // The in-house match uses the larger of bidPrice and f, and that same value
                    // becomes the floor for the in-house load.
                    val matchedInHouseInfo = adUnitInfo.pickInHouseInfo(maxOf(bidPrice, adUnitInfo.f)
                    )
                    if (matchedInHouseInfo != null) {
                        // The in-house path needs SSP "13" to be initialized. Without it, or
                        // without a match, the method goes on to the retry.
                        val inHouseSsp = AdCache.initializedSsps["13"]
                        if (inHouseSsp != null) {
                            CrackleAdLoader.adRequestHelper.loadBannerFromSsp(
                                inHouseSsp,
                                context,
                                adFormats,
                                adUnitInfo,
                                adRequestId,
                                listener,
                                bidPrice,
                                isBiddingCall,
                                onAdLoadCompleted,
                                position,
                                waterfallSize,
                                totalCount,
                                maxOf(bidPrice, adUnitInfo.f),
                                crackleInAppBid,
                                isBidRequested,
                                sspSequence,
                                retryCount,
                                matchedInHouseInfo
                            )
                            return
                        }
                    }
                }

                // Schedule a fresh request while retries remain
                if (AdCache.shouldRetryLoad(adUnitInfo) &&
                    !AdReturnedCache.getIsAdReturned(adRequestId) &&
                    retryCount < adUnitInfo.z
                ) {
                    // Example with z 2: retryCount 0 schedules a request with retryCount 1 after
                    // getRetryDelay(1). That request can schedule retryCount 2 after
                    // getRetryDelay(2). At retryCount 2, no further retry is scheduled.
                    TaskExecutor.runBackgroundTaskWithDelay({
                        loadBannerAfterDelay(context, adFormats, adUnitInfo, listener, bidPrice, retryCount)
                    }, MediationManager.getRetryDelay(retryCount + 1))
                }

                // Completion runs whether or not a retry was scheduled. The retry is a separate
                // request with its own ID.
                if (isBiddingCall) {
                    onAdLoadCompleted.invoke()
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "14"
                )
                if (isBiddingCall) {
                    onAdLoadCompleted.invoke()
                }
            }
        }

        /**
         * Starts the delayed retry as a new request with a new request ID and retryCount plus one.
         * isBiddingCall defaults to false and the completion is empty, so a retry never completes
         * the original bidding callback.
         */
        fun loadBannerAfterDelay(
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryCount: Int
        ) {
            // Named argument, because the remaining defaults between bidPrice and retryCount are
            // left in place.
            loadBannerAds(
                context,
                adFormats,
                adUnitInfo,
                AdRequestTracker.newRequestId(),
                listener,
                bidPrice,
                retryCount = retryCount + 1
            )
        }

        /**
         * Native entry point, matching loadBannerAds but without the empty-format check, since the
         * native format is fixed later. The defaults and error policy are the same.
         */
        fun loadNativeAds(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String = AdRequestTracker.newRequestId(),
            listener: CrackleAdViewAdListener? = null,
            bidPrice: Double = 0.0,
            isBiddingCall: Boolean = false,
            onAdLoadCompleted: () -> Unit = {},
            retryCount: Int = 0
        ) {
            try {
                FrequencyCapper.checkFrequencyCap(
                    adUnitInfo,
                    listener,
                    null,
                    isBiddingCall,
                    CrackleAdLoader.sdkInitialized,
                    NativeRetryAction(
                        context,
                        adUnitInfo,
                        listener,
                        bidPrice,
                        onAdLoadCompleted,
                        retryCount
                    ),
                    AdLoaderAction(
                        context,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidPrice,
                        isBiddingCall,
                        onAdLoadCompleted,
                        retryCount
                    )
                )
                AdStats.recordRequest(adUnitInfo.b)
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "1"
                )
                if (isBiddingCall) {
                    onAdLoadCompleted.invoke()
                }
            }
        }

        /**
         * Native final fallback: the same retry test and delay as loadBannerFromSspSequence,
         * without the in-house step, followed by completion for bidding callers.
         */
        fun scheduleNativeRetry(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            isBiddingCall: Boolean,
            onAdLoadCompleted: () -> Unit,
            retryCount: Int
        ) {
            try {
                // All three conditions must hold. For example, with z 0, no retry is ever
                // scheduled, even on the first failure.
                if (AdCache.shouldRetryLoad(adUnitInfo) &&
                    !AdReturnedCache.getIsAdReturned(adRequestId) &&
                    retryCount < adUnitInfo.z
                ) {
                    TaskExecutor.runBackgroundTaskWithDelay({
                        loadNativeAfterDelay(
                            context,
                            adUnitInfo,
                            listener,
                            bidPrice,
                            retryCount
                        )
                    }, MediationManager.getRetryDelay(retryCount + 1))
                }
                if (isBiddingCall) {
                    onAdLoadCompleted.invoke()
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "7"
                )
                if (isBiddingCall) {
                    onAdLoadCompleted.invoke()
                }
            }
        }

        /**
         * Counts one finished native slot for adRequestId and schedules the retry only when the
         * count equals the target. The target is totalCount when t equals 1, otherwise the smaller
         * of totalCount and t. For example, t 3 with two waterfall entries and no in-app bid gives
         * totalCount 2 and target 2, matching the two loads the loop starts.
         */
        fun tryNativeSequence(
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            isBiddingCall: Boolean,
            onAdLoadCompleted: () -> Unit,
            retryCount: Int,
            totalCount: Int
        ) {
            try {
                FullScreenParallelTracker.incrementCounter(adRequestId)
                val target = if (adUnitInfo.t == 1) {
                    totalCount
                } else {
                    minOf(totalCount, adUnitInfo.t)
                }
                if (FullScreenParallelTracker.getFullScreenParallelCount(adRequestId) == target) {
                    // The counter is removed before the retry is scheduled.
                    FullScreenParallelTracker.removeCounter(adRequestId)
                    scheduleNativeRetry(
                        context,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidPrice,
                        isBiddingCall,
                        onAdLoadCompleted,
                        retryCount
                    )
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "6"
                )
                if (isBiddingCall) {
                    onAdLoadCompleted.invoke()
                }
            }
        }

        /**
         * Native form of loadBannerAfterDelay: a new request ID and retryCount plus one, with
         * non-bidding defaults.
         */
        fun loadNativeAfterDelay(
            context: Context,
            adUnitInfo: AdUnitInfo,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            retryCount: Int
        ) {
            loadNativeAds(
                context,
                adUnitInfo,
                AdRequestTracker.newRequestId(),
                listener,
                bidPrice,
                retryCount = retryCount + 1
            )
        }

        /**
         * Timeout body for the position-0 unified load. It acts only if no ad was returned and the
         * shared flag was still unset, then runs the final fallback with the caller's position
         * context.
         */
        fun runBannerIfPending(
            adRequestId: String,
            isAdStatusReturned: AtomicBoolean,
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            isBiddingCall: Boolean,
            onAdLoadCompleted: () -> Unit,
            position: Int,
            waterfallSize: Int,
            totalCount: Int,
            crackleInAppBid: AdRequestInfo,
            isBidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseInfo: InHouseInfo?
        ) {
            if (!AdReturnedCache.getIsAdReturned(adRequestId) &&
                !isAdStatusReturned.getAndSet(true)
            ) {
                loadBannerFromSspSequence(
                    context,
                    adFormats,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    bidPrice,
                    isBiddingCall,
                    onAdLoadCompleted,
                    position,
                    waterfallSize,
                    totalCount,
                    crackleInAppBid,
                    isBidRequested,
                    sspSequence,
                    retryCount,
                    inHouseInfo
                )
            }
        }

        /**
         * Native timeout body: the same gate, then scheduleNativeRetry.
         */
        fun runNativeIfPending(
            adRequestId: String,
            isAdStatusReturned: AtomicBoolean,
            context: Context,
            adUnitInfo: AdUnitInfo,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            isBiddingCall: Boolean,
            onAdLoadCompleted: () -> Unit,
            retryCount: Int
        ) {
            if (!AdReturnedCache.getIsAdReturned(adRequestId) &&
                !isAdStatusReturned.getAndSet(true)
            ) {
                scheduleNativeRetry(
                    context,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    bidPrice,
                    isBiddingCall,
                    onAdLoadCompleted,
                    retryCount
                )
            }
        }

        /**
         * Timeout body for t equal to 1. It treats expiry as this SSP's failure, passing the
         * shared flag so handleBannerFailure acts only if nothing set the flag before.
         */
        fun runBannerSsp(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            isBiddingCall: Boolean,
            onAdLoadCompleted: () -> Unit,
            position: Int,
            waterfallSize: Int,
            totalCount: Int,
            crackleInAppBid: AdRequestInfo,
            isBidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseInfo: InHouseInfo?
        ) {
            CrackleAdLoader.adRequestHelper.handleBannerFailure(
                isAdStatusReturned,
                sspName,
                context,
                adFormats,
                adUnitInfo,
                adRequestId,
                listener,
                bidPrice,
                isBiddingCall,
                onAdLoadCompleted,
                position,
                waterfallSize,
                totalCount,
                crackleInAppBid,
                isBidRequested,
                sspSequence,
                retryCount,
                inHouseInfo
            )
        }

        /**
         * Native form of runBannerSsp, passing the shared flag to handleNativeFailure.
         */
        fun runNativeSsp(
            isAdStatusReturned: AtomicBoolean,
            sspName: String,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            isBiddingCall: Boolean,
            onAdLoadCompleted: () -> Unit,
            position: Int,
            waterfallSize: Int,
            totalCount: Int,
            crackleInAppBid: AdRequestInfo,
            isBidRequested: Boolean,
            sspSequence: String,
            retryCount: Int
        ) {
            CrackleAdLoader.adRequestHelper.handleNativeFailure(
                isAdStatusReturned,
                sspName,
                context,
                adUnitInfo,
                adRequestId,
                listener,
                bidPrice,
                isBiddingCall,
                onAdLoadCompleted,
                position,
                waterfallSize,
                totalCount,
                crackleInAppBid,
                isBidRequested,
                sspSequence,
                retryCount
            )
        }

        /**
         * Issues the native load on one SSP with a fresh AdViewListener stamped with the current
         * time, then records stats. The adapter also receives the two reporting callbacks, the
         * floor, the in-app payload, aq, the load params from buildLoadParams, k, b and the
         * request ID.
         */
        fun loadNativeAdFromSsp(
            ssp: SSP,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            isBiddingCall: Boolean,
            onAdLoadCompleted: () -> Unit,
            position: Int,
            waterfallSize: Int,
            totalCount: Int,
            isBidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            placementId: String,
            floorPrice: Double,
            crackleInAppBid: AdRequestInfo,
            supportedSsps: List<String>,
            isLast: Boolean
        ) {
            try {
                ssp.loadNativeAd(
                    context,
                    placementId,
                    buildNativeAdLoader(
                        ssp.getName(),
                        context,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidPrice,
                        isBiddingCall,
                        onAdLoadCompleted,
                        position,
                        waterfallSize,
                        totalCount,
                        crackleInAppBid,
                        isBidRequested,
                        sspSequence,
                        retryCount,
                        System.currentTimeMillis()
                    ),
                    ReportAdCacheLambda(context, adUnitInfo, ssp),
                    ReportRewardedPriceHandler(adUnitInfo, ssp),
                    floorPrice,
                    crackleInAppBid.payload,
                    adUnitInfo.aq,
                    AdCache.buildLoadParams(context, ssp, placementId, bidPrice, sspSequence, isBiddingCall, supportedSsps),
                    adUnitInfo.k,
                    adUnitInfo.b,
                    adRequestId
                )
                // In the calls from this class, isLast is true only for SSPs without bidding
                // support, so only those record a frequency-capped load.
                if (isLast) {
                    FrequencyCaps.recordLoad(ssp.getName(), adUnitInfo)
                }
                // Counted only after loadNativeAd returns without throwing. A throw skips both
                // records.
                AdStats.recordSspRequest(adUnitInfo.b, ssp.getName(), isBiddingCall)
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "3F"
                )
                if (isBiddingCall) {
                    onAdLoadCompleted.invoke()
                }
            }
        }

        /**
         * Unified counterpart of loadNativeAdFromSsp. It adds format rebuilding, in-house
         * payloads, add-on ad units and per-SSP request params taken from q.
         */
        fun loadUnifiedAdFromSsp(
            ssp: SSP,
            context: Context,
            adUnitInfo: AdUnitInfo,
            adFormats: List<AdFormat>,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            isBiddingCall: Boolean,
            onAdLoadCompleted: () -> Unit,
            position: Int,
            waterfallSize: Int,
            totalCount: Int,
            isBidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseInfo: InHouseInfo?,
            placementId: String,
            floorPrice: Double,
            crackleInAppBid: AdRequestInfo,
            supportedSsps: List<String>,
            isLast: Boolean
        ) {
            // Starts as the caller's list, so the call below passes the original formats when u is
            // true.
            var realCounter = adFormats
            try {
                // With u (keep the first request's formats) false, U, LU and AU are rebuilt as new instances, with AU
                // keeping w and t, and other formats pass through. The callbacks still receive the
                // original adFormats.
                if (!adUnitInfo.u) {
                    realCounter = adFormats.map { format ->
                        when (format) {
                            is AdFormat.U -> AdFormat.U()
                            is AdFormat.LU -> AdFormat.LU()
                            is AdFormat.AU -> AdFormat.AU(format.w, format.t)
                            else -> format
                        }
                    }
                }

                // Request params come from the first q entry whose id equals the SSP name, or an
                // empty string if none matches. isNormalBannerCall is evaluated per SSP and ad
                // unit.
                ssp.loadUnifiedAd(
                    context,
                    placementId,
                    realCounter,
                    buildUnifiedAdLoader(
                        ssp.getName(),
                        context,
                        adFormats,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidPrice,
                        isBiddingCall,
                        onAdLoadCompleted,
                        position,
                        waterfallSize,
                        totalCount,
                        crackleInAppBid,
                        isBidRequested,
                        sspSequence,
                        retryCount,
                        System.currentTimeMillis(),
                        inHouseInfo
                    ),
                    ReportBidLambda(context, adUnitInfo, ssp, inHouseInfo),
                    ReportPriceLambda(adUnitInfo, ssp),
                    floorPrice,
                    inHouseInfo?.let {
                        // In-house loads send the non-null values among inHouseInfo's d, e, f, l,
                        // m and n, in that order; for example, three values if only three are set.
                        // Otherwise the in-app bid payload is sent.
                        listOfNotNull(
                            it.d,
                            it.e,
                            it.f,
                            it.l,
                            it.m,
                            it.n
                        )
                    } ?: crackleInAppBid.payload,
                    if (ssp.isAddOnAdUnitIdSupported(adFormats[0])) {
                        // Add-on ad units are fetched only when the SSP supports them for the
                        // first format; otherwise an empty map is sent.
                        adUnitInfo.getAddOnAdUnits(context, ssp, floorPrice)
                    } else {
                        emptyMap()
                    },
                    adUnitInfo.aq,
                    AdCache.buildLoadParams(context, ssp, placementId, bidPrice, sspSequence, isBiddingCall, supportedSsps),
                    adUnitInfo.k,
                    AdCacheLookup.isNormalBannerCall(ssp.getName(), adUnitInfo),
                    adUnitInfo.b,
                    adUnitInfo.q.backing.firstOrNull { it.id == ssp.getName() }?.adRequestParams ?: "",
                    adRequestId
                )
                // Same isLast rule as the native path: only SSPs without bidding support record a
                // frequency-capped load.
                if (isLast) {
                    FrequencyCaps.recordLoad(ssp.getName(), adUnitInfo)
                }
                AdStats.recordSspRequest(adUnitInfo.b, ssp.getName(), isBiddingCall)
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "10F"
                )
                if (isBiddingCall) {
                    onAdLoadCompleted.invoke()
                }
            }
        }

        /**
         * Unified counterpart of tryNativeSequence. On reaching the target, it calls
         * loadBannerFromSspSequence with the full position context, so the in-house step and the
         * retry still apply.
         */
        fun loadBannerSequence(
            context: Context,
            adFormats: List<AdFormat>,
            adUnitInfo: AdUnitInfo,
            adRequestId: String,
            listener: CrackleAdViewAdListener?,
            bidPrice: Double,
            isBiddingCall: Boolean,
            onAdLoadCompleted: () -> Unit,
            position: Int,
            waterfallSize: Int,
            totalCount: Int,
            crackleInAppBid: AdRequestInfo,
            isBidRequested: Boolean,
            sspSequence: String,
            retryCount: Int,
            inHouseInfo: InHouseInfo?
        ) {
            try {
                FullScreenParallelTracker.incrementCounter(adRequestId)

                // Example: t 1 with three waterfall entries and an in-app bid gives target 4, so
                // the fallback waits for four reports.
                val target = if (adUnitInfo.t == 1) {
                    totalCount
                } else {
                    minOf(totalCount, adUnitInfo.t)
                }

                // The test is equality, so only the report that lands exactly on the target starts
                // the fallback. Earlier reports only add to the counter.
                if (FullScreenParallelTracker.getFullScreenParallelCount(adRequestId) == target) {
                    FullScreenParallelTracker.removeCounter(adRequestId)
                    loadBannerFromSspSequence(
                        context,
                        adFormats,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        bidPrice,
                        isBiddingCall,
                        onAdLoadCompleted,
                        position,
                        waterfallSize,
                        totalCount,
                        crackleInAppBid,
                        isBidRequested,
                        sspSequence,
                        retryCount,
                        inHouseInfo
                    )
                }
            } catch (e: Throwable) {
                ErrorReporter.reportError(
                    e.stackTraceToString(),
                    "CrackleAdLoader_static_Function",
                    "13"
                )
                if (isBiddingCall) {
                    onAdLoadCompleted.invoke()
                }
            }
        }
    }
}
