/*
 * Runs the rewarded-interstitial load for one ad unit: a frequency-capped entry, choosing eligible
 * SSPs, optional bidding, sequential or parallel loads, and a fallback to an in-house source or a
 * delayed retry. The entry point hands action objects to the frequency capper. loadFromSspMap
 * picks and prices SSPs and calls loadFromSsp for each one, which either requests a bid or calls
 * requestAdFromSsp. Failures return through handleSspFailure (next SSP or bid winner) and
 * handleParallelFailure (counts failures per request), and both end in loadInHouseOrRetry. State
 * shared between steps lives in AdReturnedCache and FullScreenParallelTracker, keyed by
 * adRequestId, and in one AtomicBoolean per listener that its timeout task also sets. adUnitInfo.t
 * picks the mode: 1 loads one SSP at a time with a bid round first, while other values start up to
 * t SSPs per pass.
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
import ad.cache.getFloorPriceAdUnit
import ad.cache.getAddOnAdUnits
import ad.cache.pickInHouseInfo
import ad.cache.isBidValid
import ad.cache.isFloorPriceAdUnitAvailable
import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

/**
 * Holds no fields of its own. All progress travels in parameters (sspIndex, attemptCount,
 * crackleInAppBid, sspSequence) or in caches keyed by adRequestId, so any step can be rescheduled
 * on a background task by calling a method again with updated arguments.
 */
object RewardedInterstitialLoader {
    /**
     * Entry point for one load attempt. The frequency capper gets an invoker and a load action
     * built from the same arguments, so whichever one it calls has everything it needs to
     * continue. adRequestId defaults to a fresh id, and a retry keeps the old id only because
     * loadInHouseOrRetry passes it explicitly. attemptCount counts those retries.
     */
    @JvmStatic
    fun loadRewardedInterstitial(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String = AdRequestTracker.newRequestId(),
        listener: CrackleAdListener? = null,
        rewardListener: CrackleUserRewardListener? = null,
        floorPrice: Double = 0.0,
        loadOnFailure: Boolean = false,
        onAdLoadCompleted: () -> Unit = {},
        attemptCount: Int = 0
    ) {
        try {
            FrequencyCapper.checkFrequencyCap(
                adUnitInfo, null, listener, loadOnFailure,
                CrackleRewardedInterstitialAd.sdkInitialized,
                RewardedInterstitialInvoker(
                    context, adUnitInfo, listener, rewardListener, floorPrice, onAdLoadCompleted, attemptCount
                ),
                RewardedInterstitialLoadAction(
                    context, adUnitInfo, adRequestId, listener, rewardListener,
                    floorPrice, loadOnFailure, onAdLoadCompleted, attemptCount
                )
            )
            // The request is counted whenever the cap check returns, whatever it decided. It is
            // skipped only when the check throws.
            AdStats.recordRequest(adUnitInfo.b)
        } catch (error: Throwable) {
            // Each catch in this object tags its report with its own code ("1" here), so a report
            // shows which step of the flow threw.
            ErrorReporter.reportError(
                error.stackTraceToString(), "CrackleRewardedInterstitialAd_static_Function", "1"
            )
            // Only a loadOnFailure caller waits on onAdLoadCompleted. In the other mode the
            // failure ends with the report.
            if (loadOnFailure) {
                onAdLoadCompleted()
            }
        }
    }

    /**
     * Builds the per-SSP listener and, in loadOnFailure mode, arms a timeout for it. The
     * AtomicBoolean created here goes to both the returned listener and the delayed task. The task
     * acts only if getAndSet(true) finds the flag still false, so it does nothing once the flag is
     * set, and after it sets the flag, anything else checking it sees it as set. scheduleTimeout
     * lets a caller avoid arming a second timer for the same SSP (see requestAdFromSsp).
     */
    internal fun createAdListener(
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        floorPrice: Double,
        loadOnFailure: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSspCount: Int,
        crackleInAppBid: AdRequestInfo,
        isBidRequested: Boolean,
        sspSequence: String,
        attemptCount: Int,
        startTime: Long,
        inHouseInfo: InHouseInfo?,
        scheduleTimeout: Boolean
    ): RewardedInterstitialAdListener {
        val isAdStatusReturned = AtomicBoolean(false)
        if (loadOnFailure) {
            try {
                // Give up on this SSP once the configured delay has passed without a result
                if (adUnitInfo.aq != 0L && inHouseInfo == null && scheduleTimeout) {
                    // In sequential mode (t == 1) every SSP gets its own timer. When it fires, it
                    // goes through handleSspFailure, which moves on to the next SSP or to the bid
                    // winner.
                    if (adUnitInfo.t == 1) {
                        TaskExecutor.runBackgroundTaskWithDelay(
                            {
                                handleSspFailure(
                                    isAdStatusReturned, sspName, context, adUnitInfo, adRequestId, listener,
                                    rewardListener, floorPrice, loadOnFailure, onAdLoadCompleted, sspIndex,
                                    sspCount, totalSspCount, crackleInAppBid, isBidRequested, sspSequence,
                                    attemptCount, inHouseInfo
                                )
                            }, adUnitInfo.aq
                        )
                    } else if (sspIndex == 0) {
                        // In parallel mode only the listener in slot 0 arms a timer. When it
                        // fires, the whole attempt goes to in-house or retry rather than to
                        // another SSP. Example: with t = 3, only the SSP at index 0 schedules the
                        // aq-ms task.
                        TaskExecutor.runBackgroundTaskWithDelay(
                            {
                                // Skipped if an ad was already returned for this request or the
                                // shared flag is already set. getAndSet checks and claims the flag
                                // in one atomic step, so no other thread can slip in between the
                                // check and the claim.
                                if (!AdReturnedCache.getIsAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                                    loadInHouseOrRetry(
                                        context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice,
                                        loadOnFailure, onAdLoadCompleted, sspIndex, sspCount, totalSspCount,
                                        crackleInAppBid, isBidRequested, sspSequence, attemptCount, inHouseInfo
                                    )
                                }
                            }, adUnitInfo.aq
                        )
                    }
                }
            } catch (error: Throwable) {
                ErrorReporter.reportError(
                    error.stackTraceToString(), "CrackleRewardedInterstitialAd_static_Function", "4"
                )
                // This block runs only when loadOnFailure is true, so completion needs no further
                // check here.
                onAdLoadCompleted()
            }
        }
        // The listener gets the same isAdStatusReturned instance as the timers above, plus every
        // argument needed to continue the chain: index, counts, bid, sequence and attempt.
        return RewardedInterstitialAdListener(
            adRequestId, crackleInAppBid, sspName, loadOnFailure, onAdLoadCompleted, isAdStatusReturned,
            adUnitInfo, startTime, context, listener, rewardListener, floorPrice, sspIndex, sspCount,
            totalSspCount, isBidRequested, sspSequence, attemptCount, inHouseInfo
        )
    }

    /**
     * Last fallback once SSPs are used up or timed out. It tries the in-house source only when no
     * InHouseInfo is passed in, so a call that already carries one goes straight to the retry step
     * and the in-house source is not picked again in a loop. A new loadRewardedInterstitial is
     * then scheduled if shouldRetryLoad allows it, no ad was returned, and attemptCount is below
     * adUnitInfo.z. Example: z = 2 allows retries numbered 1 and 2, but none is scheduled from
     * attempt 2.
     */
    fun loadInHouseOrRetry(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        floorPrice: Double,
        loadOnFailure: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSspCount: Int,
        crackleInAppBid: AdRequestInfo,
        isBidRequested: Boolean,
        sspSequence: String,
        attemptCount: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            if (inHouseInfo == null) {
                // The in-house pick uses the higher of the caller's floor and the unit's floor f.
                // Example: floorPrice 0.5 and f 1.2 ask for info at 1.2, and the same 1.2 is
                // passed on as the load price.
                val newInHouseInfo = adUnitInfo.pickInHouseInfo(max(floorPrice, adUnitInfo.f))
                if (newInHouseInfo != null) {
                    // "13" is the in-house SSP
                    val inHouseSsp = AdCache.initializedSsps["13"]
                    if (inHouseSsp != null) {
                        loadFromSsp(
                            inHouseSsp, context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice,
                            loadOnFailure, onAdLoadCompleted, sspIndex, sspCount, totalSspCount,
                            max(floorPrice, adUnitInfo.f), crackleInAppBid, isBidRequested,
                            sspSequence, attemptCount, newInHouseInfo
                        )
                        // Returning here skips both the retry and onAdLoadCompleted, leaving
                        // completion to the in-house load chain that was just started.
                        return
                    }
                }
            }
            // Also reached when no in-house info matches or SSP "13" is not initialized.
            if (AdCache.shouldRetryLoad(adUnitInfo) && !AdReturnedCache.getIsAdReturned(adRequestId) &&
                attemptCount < adUnitInfo.z
            ) {
                TaskExecutor.runBackgroundTaskWithDelay(
                    {
                        // Passing adRequestId keeps AdReturnedCache and the parallel counter tied
                        // to the same request. loadOnFailure and onAdLoadCompleted fall back to
                        // their defaults (false and a no-op).
                        loadRewardedInterstitial(
                            context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice,
                            attemptCount = attemptCount + 1
                        )
                    }, MediationManager.getRetryDelay(attemptCount + 1)
                )
            }
            // Runs whether or not a retry was scheduled. The loadOnFailure caller is released
            // right away, and because the retry got a no-op completion, this caller hears nothing
            // about how the retry turns out.
            if (loadOnFailure) {
                onAdLoadCompleted()
            }
        } catch (error: Throwable) {
            ErrorReporter.reportError(
                error.stackTraceToString(), "CrackleRewardedInterstitialAd_static_Function", "7"
            )
            if (loadOnFailure) onAdLoadCompleted()
        }
    }

    /**
     * Picks the SSPs for the current pass and starts them. Eligibility narrows in stages. An SSP
     * must be initialized and listed in h.backing; in-house "13" is excluded, since in this object
     * it is reached only through loadInHouseOrRetry. It must serve rewarded interstitials or bid,
     * have a floor-price unit at the highest of the caller's floor, the bid price and f, and not
     * be frequency-capped. sspIndex is where this pass starts in the priced list, and
     * emptyRetryCount limits re-polling when nothing qualifies.
     */
    fun loadFromSspMap(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        floorPrice: Double,
        loadOnFailure: Boolean,
        onAdLoadCompleted: () -> Unit,
        emptyRetryCount: Int,
        sspIndex: Int,
        crackleInAppBid: AdRequestInfo,
        isBidRequested: Boolean,
        adsError: AdsError,
        attemptCount: Int
    ) {
        try {
            // SSP Map
            val sspMapList =
                AdCache.initializedSsps.map { it }.filter { sspMap ->
                    adUnitInfo.h.backing.contains(sspMap.key) && sspMap.key != "13"
                }
            val rewardedSspMapList = sspMapList.filter {
                it.value.isRewardedInterstitialSupported() || it.value.isBidSupported()
            }
            // Example: floorPrice 0.3, bid price 0.8 and f 0.5 test every SSP against 0.8.
            val filteredSspMapList =
                rewardedSspMapList.filter {
                    adUnitInfo.isFloorPriceAdUnitAvailable(
                        context,
                        it.value,
                        max(floorPrice, max(crackleInAppBid.price, adUnitInfo.f))
                    )
                }
            val filteredSspMapListFC =
                filteredSspMapList.filter { !FrequencyCaps.isFreqCapped(it.key, adUnitInfo) }
            // An empty result becomes null so the branch below handles "nothing eligible" in one
            // place.
            val filteredSspMapList2 = if (filteredSspMapListFC.isEmpty()) null else {
                filteredSspMapListFC
            }

            if (filteredSspMapList2 == null) {
                // The empty case is checked once more after 200 ms, with emptyRetryCount going
                // from 0 to 1. A second empty result falls to in-house or retry, with zero counts
                // and an empty sequence.
                if (emptyRetryCount < 1) {
                    TaskExecutor.runBackgroundTaskWithDelay(
                        {
                            loadFromSspMap(
                                context, adUnitInfo, adRequestId, listener, rewardListener,
                                floorPrice, loadOnFailure, onAdLoadCompleted, emptyRetryCount + 1,
                                sspIndex, crackleInAppBid, isBidRequested, adsError, attemptCount
                            )
                        }, 200L
                    )
                } else {
                    loadInHouseOrRetry(
                        context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice, loadOnFailure,
                        onAdLoadCompleted, sspIndex, 0, 0, crackleInAppBid, isBidRequested, "", attemptCount, null
                    )
                }
                return
            }

            // In sequential mode a pass with isBidRequested false asks the bidding SSPs for bids
            // before any waterfall load. A pass with isBidRequested true goes straight to the
            // waterfall.
            if (adUnitInfo.t == 1 && !isBidRequested) {
                val compatibleBidSspList =
                    filteredSspMapList2.filter { it.value.isBidSupported() }.map { it.value }.toList()
                if (compatibleBidSspList.isNotEmpty()) {
                    // These bid sources are priced with an empty request id, while the waterfall
                    // list below is priced with adRequestId.
                    val bidAdSources =
                        PriceCalculator.buildAdSources(compatibleBidSspList, adUnitInfo, "", crackleInAppBid, floorPrice)
                    // Both action objects carry this pass's arguments (index, empty-poll count,
                    // bid, attempt), so whichever one the bid requester calls can continue from
                    // here.
                    BidRequester.requestBids(
                        context, bidAdSources,
                        listOf(AdFormat.RI),
                        adUnitInfo, loadOnFailure,
                        RewardedInterstitialFailureAction(
                            context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice,
                            loadOnFailure, onAdLoadCompleted, emptyRetryCount, sspIndex, crackleInAppBid, attemptCount
                        ),
                        RewardedInterstitialShowHandler(
                            context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice,
                            loadOnFailure, onAdLoadCompleted, emptyRetryCount, sspIndex, adsError, attemptCount
                        )
                    )
                    // If no eligible SSP can bid, sequential mode falls through to the waterfall
                    // below.
                    return
                }
            }

            // Get all SSP's to Load
            val sspListToLoad = if (adUnitInfo.t == 1) {
                // Bidding SSPs are left out of the sequential waterfall. In that mode, this method
                // and the failure handlers reach them only as the bid winner held in
                // crackleInAppBid.
                filteredSspMapList2.filter {
                    !it.value.isBidSupported()
                }.map { it.value }.toList()
            } else {
                filteredSspMapList2.map { it.value }.toList()
            }
            // All SSP's Price
            val sspPriceList =
                PriceCalculator.buildAdSources(sspListToLoad, adUnitInfo, adRequestId, crackleInAppBid, floorPrice)
            // Concatenated ssp names identifying this load sequence
            val sspSequence: String
            // The sequence string names the SSPs in this load. Sequential order is the bid winner,
            // then the waterfall in price-list order, then the other bidders. Example: winner "A",
            // list [B, C] and another bidder D give "ABCD". Parallel mode sorts the names, so the
            // same set always gives the same string; for example, [C, A, B] gives "ABC".
            if (adUnitInfo.t == 1) {
                val remainingBidSsps =
                    filteredSspMapList2.filter {
                        it.value.isBidSupported() && it.value.getName() != crackleInAppBid.sspName
                    }.map { it.value }.toList()
                sspSequence = buildString {
                    append(crackleInAppBid.sspName)
                    for (adSource in sspPriceList) {
                        append(adSource.ssp.getName())
                    }
                    for (ssp in remainingBidSsps) {
                        append(ssp.getName())
                    }
                }
            } else {
                sspSequence = sspPriceList.sortedBy { it.ssp.getName() }.joinToString("") { it.ssp.getName() }
            }
            // Counts the bid winner as one more SSP whenever a winner name is present. Example:
            // three priced sources plus a winner give 4. handleParallelFailure compares its
            // failure count against this total.
            val totalSspCount = sspPriceList.size + if (crackleInAppBid.sspName.isNotEmpty()) 1 else 0

            // Once the index is past the end of the waterfall, the bid winner is tried last, at
            // its bid price. Without a valid winner among the eligible SSPs, the request goes to
            // in-house or retry.
            if (sspIndex >= sspPriceList.size) {
                if (crackleInAppBid.isBidValid()) {
                    // Looks the winner up among the filtered entries, so it must also have passed
                    // every eligibility check above. The failure handlers instead look it up
                    // directly in AdCache.initializedSsps.
                    val bidEntry = filteredSspMapList2.firstOrNull { it.key == crackleInAppBid.sspName }
                    val bidSsp = bidEntry?.value
                    if (bidSsp != null) {
                        loadFromSsp(
                            bidSsp, context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice,
                            loadOnFailure, onAdLoadCompleted, sspIndex, sspPriceList.size, totalSspCount,
                            crackleInAppBid.price, crackleInAppBid, isBidRequested, sspSequence, attemptCount, null
                        )
                        return
                    }
                }
                loadInHouseOrRetry(
                    context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice, loadOnFailure,
                    onAdLoadCompleted, sspIndex, sspPriceList.size, totalSspCount, crackleInAppBid,
                    isBidRequested, "", attemptCount, null
                )
                return
            }

            // Starts up to t SSPs from sspIndex, and getOrNull skips slots past the end. Example:
            // t = 3, sspIndex 0 and two priced sources start indices 0 and 1 and skip 2. Each load
            // gets its own index but the full list size as sspCount.
            for (index in sspIndex until adUnitInfo.t + sspIndex) {
                val sspWithPrice = sspPriceList.getOrNull(index)
                if (sspWithPrice != null) {
                    loadFromSsp(
                        sspWithPrice.ssp, context, adUnitInfo, adRequestId, listener, rewardListener,
                        floorPrice, loadOnFailure, onAdLoadCompleted, index, sspPriceList.size, totalSspCount,
                        sspWithPrice.floorPrice, crackleInAppBid, isBidRequested, sspSequence, attemptCount, null
                    )
                }
            }
        } catch (error: Throwable) {
            ErrorReporter.reportError(
                error.stackTraceToString(), "CrackleRewardedInterstitialAd_static_Function", "2"
            )
            if (loadOnFailure) onAdLoadCompleted()
        }
    }

    /**
     * Starts one SSP. The unit id is the bid's placementId when this SSP is the bid winner in
     * sequential mode; otherwise it is the unit matched to the price. The SSP must appear in
     * sspInfo.second and have either a unit id or in-house info. Bidding SSPs in parallel mode
     * then go through a bid request, and all others are loaded directly. If the checks fail, the
     * load counts as a failure at once.
     */
    fun loadFromSsp(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        floorPrice: Double,
        loadOnFailure: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSspCount: Int,
        price: Double,
        crackleInAppBid: AdRequestInfo,
        isBidRequested: Boolean,
        sspSequence: String,
        attemptCount: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            val adUnitId = if (crackleInAppBid.sspName == ssp.getName() && adUnitInfo.t == 1) {
                crackleInAppBid.placementId
            } else {
                adUnitInfo.getFloorPriceAdUnit(context, ssp, ssp.getName(), price)
            }
            val format = AdFormat.RI
            val sspInfo = context.getSspList(format)
            if (sspInfo.second.contains(ssp.getName()) && (adUnitId.isNotEmpty() || inHouseInfo != null)) {
                if (ssp.isBidSupported() && adUnitInfo.t != 1) {
                    // Called for its side effect: it arms the loadOnFailure timeout for this SSP
                    // before the bid starts. requestAdFromSsp passes scheduleTimeout false for
                    // this kind of SSP, so no second timer is armed.
                    createAdListener(
                        ssp.getName(), context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice,
                        loadOnFailure, onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid,
                        isBidRequested, sspSequence, attemptCount, System.currentTimeMillis(), inHouseInfo, true
                    )
                    // The bid covers only this SSP at the given price. The error and result
                    // handlers get the arguments needed to continue the chain.
                    BidRequester.requestBids(
                        context, listOf(AdSource(ssp, price)), listOf(format), adUnitInfo, loadOnFailure,
                        RewardedInterstitialErrorHandler(
                            context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice, loadOnFailure,
                            onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid, isBidRequested,
                            sspSequence, attemptCount, inHouseInfo
                        ),
                        RewardedResultHandler(
                            sspInfo, ssp, context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice,
                            loadOnFailure, onAdLoadCompleted, sspIndex, sspCount, totalSspCount, isBidRequested,
                            sspSequence, attemptCount, inHouseInfo
                        )
                    )
                    return
                }
                // In-house info supplies its own unit id (c), which takes the place of the one
                // resolved above.
                val sspAdUnitId = inHouseInfo?.c ?: adUnitId
                // The frequency-cap flag is true only for SSPs that cannot bid, so only their
                // loads are recorded against the cap.
                requestAdFromSsp(
                    ssp, context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice, loadOnFailure,
                    onAdLoadCompleted, sspIndex, sspCount, totalSspCount, isBidRequested, sspSequence,
                    attemptCount, inHouseInfo, sspAdUnitId, price, crackleInAppBid, sspInfo.first,
                    !ssp.isBidSupported()
                )
                return
            }
            // In sequential mode a rejected SSP first moves on through handleSspFailure. It gets a
            // fresh flag there, so only AdReturnedCache can stop it. Then, in either mode, the
            // failure is also counted by handleParallelFailure.
            if (adUnitInfo.t == 1) {
                handleSspFailure(
                    AtomicBoolean(false), ssp.getName(), context, adUnitInfo, adRequestId, listener, rewardListener,
                    floorPrice, loadOnFailure, onAdLoadCompleted, sspIndex, sspCount, totalSspCount,
                    crackleInAppBid, isBidRequested, sspSequence, attemptCount, inHouseInfo
                )
            }
            handleParallelFailure(
                context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice, loadOnFailure,
                onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid, isBidRequested,
                sspSequence, attemptCount, inHouseInfo
            )
        } catch (error: Throwable) {
            ErrorReporter.reportError(
                error.stackTraceToString(), "CrackleRewardedInterstitialAd_static_Function", "3"
            )
            if (loadOnFailure) onAdLoadCompleted()
        }
    }

    /**
     * Makes the actual SDK load for one SSP and records it. The listener is built first so its
     * timeout is armed before the request goes out. That timeout is skipped for bidding SSPs in
     * parallel mode, because loadFromSsp already armed one before their bid.
     */
    fun requestAdFromSsp(
        ssp: SSP,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        floorPrice: Double,
        loadOnFailure: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSspCount: Int,
        isBidRequested: Boolean,
        sspSequence: String,
        attemptCount: Int,
        inHouseInfo: InHouseInfo?,
        sspAdUnitId: String,
        price: Double,
        crackleInAppBid: AdRequestInfo,
        sspList: List<*>,
        recordFrequencyCap: Boolean
    ) {
        try {
            val adListener = createAdListener(
                ssp.getName(), context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice, loadOnFailure,
                onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid, isBidRequested,
                sspSequence, attemptCount, System.currentTimeMillis(), inHouseInfo, !(ssp.isBidSupported() && adUnitInfo.t != 1)
            )
            val clickHandler = SspStartAction(context, adUnitInfo, ssp, inHouseInfo)
            val impressionHandler = SspPriceLambda(adUnitInfo, ssp)
            // In-house loads send the non-null values among six InHouseInfo fields as assets.
            // Other loads send the bid payload.
            val bidAssets = inHouseInfo?.let {
                listOfNotNull(
                    it.d, it.e, it.f,
                    it.l, it.m, it.n
                )
            } ?: crackleInAppBid.payload
            ssp.loadRewardedInterstitialAd(
                context,
                sspAdUnitId,
                adListener,
                clickHandler,
                impressionHandler,
                price,
                bidAssets,
                if (ssp.isAddOnAdUnitIdSupported(AdFormat.RI)) {
                    // Add-on units are resolved at the same price as the main unit, and only for
                    // SSPs that report support for the RI format.
                    adUnitInfo.getAddOnAdUnits(context, ssp, price)
                } else {
                    emptyMap()
                },
                adUnitInfo.aq,
                AdCache.buildLoadParams(context, ssp, sspAdUnitId, floorPrice, sspSequence, loadOnFailure, sspList),
                adUnitInfo.v,
                adUnitInfo.b
            )
            // Reached only if loadRewardedInterstitialAd returns without throwing. A throw skips
            // both the cap record and the stats line.
            if (recordFrequencyCap) {
                FrequencyCaps.recordLoad(ssp.getName(), adUnitInfo)
            }
            // Tracking Ssp Request Info
            AdStats.recordSspRequest(adUnitInfo.b, ssp.getName(), loadOnFailure)
        } catch (error: Throwable) {
            ErrorReporter.reportError(
                error.stackTraceToString(), "CrackleRewardedInterstitialAd_static_Function", "3F"
            )
            if (loadOnFailure) onAdLoadCompleted()
        }
    }

    /**
     * Counts one failed SSP for this request. When the count reaches the number started together,
     * it clears the counter and moves to in-house or retry. Sequential mode waits for
     * totalSspCount failures, and parallel mode waits for t capped by the total. Example: t = 2
     * with 4 SSPs in total needs 2 failures, while t = 5 with 3 in total needs 3.
     */
    fun handleParallelFailure(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        floorPrice: Double,
        loadOnFailure: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSspCount: Int,
        crackleInAppBid: AdRequestInfo,
        isBidRequested: Boolean,
        sspSequence: String,
        attemptCount: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            FullScreenParallelTracker.incrementCounter(adRequestId)
            val expectedFailures =
                if (adUnitInfo.t == 1) totalSspCount else min(totalSspCount, adUnitInfo.t)
            // Move on only once every parallel SSP of this request has failed
            if (FullScreenParallelTracker.getFullScreenParallelCount(adRequestId) == expectedFailures) {
                FullScreenParallelTracker.removeCounter(adRequestId)
                loadInHouseOrRetry(
                    context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice, loadOnFailure,
                    onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid, isBidRequested,
                    sspSequence, attemptCount, inHouseInfo
                )
            }
        } catch (error: Throwable) {
            ErrorReporter.reportError(
                error.stackTraceToString(), "CrackleRewardedInterstitialAd_static_Function", "6"
            )
            if (loadOnFailure) onAdLoadCompleted()
        }
    }

    /**
     * Moves a sequential load on after one SSP fails or times out. getAndSet on the flag lets only
     * the first caller holding that flag get past the check, and a returned ad stops every caller.
     * With loadOnFailure, a valid bid from another SSP is loaded at once at its bid price.
     * Otherwise the next waterfall index is tried, and the bid winner only after the last one.
     */
    fun handleSspFailure(
        isAdStatusReturned: AtomicBoolean,
        sspName: String,
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        rewardListener: CrackleUserRewardListener?,
        floorPrice: Double,
        loadOnFailure: Boolean,
        onAdLoadCompleted: () -> Unit,
        sspIndex: Int,
        sspCount: Int,
        totalSspCount: Int,
        crackleInAppBid: AdRequestInfo,
        isBidRequested: Boolean,
        sspSequence: String,
        attemptCount: Int,
        inHouseInfo: InHouseInfo?
    ) {
        try {
            if (!AdReturnedCache.getIsAdReturned(adRequestId) && !isAdStatusReturned.getAndSet(true)) {
                // If that bid winner is not initialized, nothing more starts here.
                if (loadOnFailure && crackleInAppBid.isBidValid() && crackleInAppBid.sspName != sspName) {
                    val bidSsp = AdCache.initializedSsps[crackleInAppBid.sspName]
                    if (bidSsp != null) {
                        loadFromSsp(
                            bidSsp, context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice,
                            true, onAdLoadCompleted, sspIndex, sspCount, totalSspCount, crackleInAppBid.price,
                            crackleInAppBid, isBidRequested, sspSequence, attemptCount, inHouseInfo
                        )
                        return
                    }
                } else {
                    if (sspIndex < sspCount - 1) {
                        // The next pass starts at sspIndex + 1, with the empty-poll count reset to
                        // 0 and this SSP's bid cleared from crackleInAppBid. Example: with
                        // sspCount 3, index 1 moves to index 2, while at index 2 the bid winner is
                        // tried instead.
                        loadFromSspMap(
                            context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice, loadOnFailure,
                            onAdLoadCompleted, 0, sspIndex + 1, crackleInAppBid.clearBidForSsp(sspName),
                            isBidRequested, AdErrors.internalError, attemptCount
                        )
                        return
                    }
                    // Reached at the last waterfall index. Without a valid bid from another
                    // initialized SSP, nothing further starts here.
                    if (crackleInAppBid.isBidValid() && crackleInAppBid.sspName != sspName) {
                        val bidSsp = AdCache.initializedSsps[crackleInAppBid.sspName]
                        if (bidSsp != null) {
                            loadFromSsp(
                                bidSsp, context, adUnitInfo, adRequestId, listener, rewardListener, floorPrice,
                                loadOnFailure, onAdLoadCompleted, sspIndex, sspCount, totalSspCount,
                                crackleInAppBid.price, crackleInAppBid, isBidRequested, sspSequence,
                                attemptCount, inHouseInfo
                            )
                            return
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            ErrorReporter.reportError(
                error.stackTraceToString(),
                "CrackleRewardedInterstitialAd_static_Function",
                "5"
            )
            if (loadOnFailure) {
                onAdLoadCompleted.invoke()
            }
        }
    }
}
