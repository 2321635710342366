/*
 * Runs the rewarded-ad mediation waterfall: it filters the initialized SSPs for an ad unit,
 * optionally requests bids, then launches a window of SSP loads in parallel and falls back to
 * in-house ads and delayed full retries when they fail. Control enters at loadRewardedAd, moves
 * through the frequency-cap actions to loadSspSequence, then to loadSingleSsp and loadFromSsp for
 * each source. Failures and timeouts come back through handleSspFailure, tryNextSequence and
 * tryLoadAd, which either move the window forward or end the round. Each SSP load gets its own
 * AtomicBoolean, shared between the delayed timeout task and the listener proxy, and
 * AdReturnedCache is checked per request id so a late failure does nothing once an ad has been
 * returned. Every step catches Throwable, reports it with its own error code, and calls
 * onAdLoadCompleted when notifyOnLoad is set so the caller is never left waiting.
 */
package app.ads

import ad.cache.AdRequestTracker
import ad.cache.getSspList
import ad.cache.getAddOnAdUnits
import ad.cache.getFloorPriceAdUnit
import ad.cache.isFloorPriceAdUnitAvailable
import ad.cache.pickInHouseInfo
import ad.cache.AdReturnedCache
import ad.cache.AdSource
import ad.cache.AdStats
import ad.cache.AdCache
import ad.cache.BidRequester
import ad.cache.ErrorReporter
import ad.cache.FrequencyCapper
import ad.cache.FrequencyCaps
import ad.cache.FullScreenParallelTracker
import ad.cache.PriceCalculator
import ad.cache.clearBidForSsp
import ad.cache.isBidValid
import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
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

/**
 * Holds no state of its own; instance methods are reached through the shared adLoader, and the
 * companion holds the entry points and the steps that do not need an instance.
 */
class RewardedAdLoader() {
    /**
     * Starts one window of parallel SSP loads. Here maxAttempts is the index of the first source
     * in the window, and sspLimit is the retry round count, which is passed on as sspRetry. The
     * window size is adUnitInfo.t.
     */
    fun loadSspSequence(context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?, rewardListener: CrackleUserRewardListener?, bidPrice: Double, notifyOnLoad: Boolean, onAdLoadCompleted: () -> Unit, attempt: Int, maxAttempts: Int, adRequestInfo: AdRequestInfo, bidOnly: Boolean, adsError: AdsError, sspLimit: Int) {
        try {
            // SSP "13" is the in-house source and is loaded separately
            val allowedSsps = AdCache.initializedSsps.filter { it.key in adUnitInfo.h.backing && it.key != "13" }
            // SSPs that support neither rewarded ads nor bidding can never serve this format, so
            // they are dropped before any floor or cap checks.
            val ssps = allowedSsps.filter { it.value.isRewardedSupported() || it.value.isBidSupported() }
            // The floor is the highest of the caller's bid, the bid stored in adRequestInfo and
            // the unit's own f value. For example, 0.5, 1.2 and 0.8 give a floor of 1.2.
            val floorAvailableSsps = ssps.filter { adUnitInfo.isFloorPriceAdUnitAvailable(context, it.value, maxOf(bidPrice, adRequestInfo.price, adUnitInfo.f)) }
            // SSPs that have reached their frequency cap for this unit are removed; their loads
            // are counted in loadFromSsp through FrequencyCaps.recordLoad.
            val cappedSsps = floorAvailableSsps.filter { !FrequencyCaps.isFreqCapped(it.key, adUnitInfo) }

            // When nothing is left, the first call waits 200 ms and tries the filtering again with
            // attempt 1, because the SSP list may still be filling. A second empty result ends the
            // sequence.
            if (cappedSsps.isEmpty()) {
                if (attempt < 1) {
                    TaskExecutor.runBackgroundTaskWithDelay(
                        {
                            loadSspSequence(context, adUnitInfo, adRequestId, listener, rewardListener, bidPrice, notifyOnLoad, onAdLoadCompleted, attempt + 1, maxAttempts, adRequestInfo, bidOnly, adsError, sspLimit)
                        },
                        200L
                    )
                } else {
                    // With no SSP left, the call goes straight to the in-house and retry step. It
                    // passes maxAttempts 0 and sspLimit 0, and the round count moves into the
                    // sspRetry slot.
                    tryLoadAd(context, adUnitInfo, adRequestId, listener, rewardListener, bidPrice, notifyOnLoad, onAdLoadCompleted, maxAttempts, 0, 0, adRequestInfo, bidOnly, "", sspLimit, null)
                }
                return
            }

            val sspSequence: String
            val totalSsps: Int
            val adSources: List<AdSource>

            // When t is 1 and the call is not bid-only, bid-capable SSPs are auctioned first. This
            // method then returns, and the flow goes on in the failure and retry actions handed to
            // BidRequester.
            val bidSsps = cappedSsps.filter { it.value.isBidSupported() }.mapNotNull { it.value }
                .toList()
            if (adUnitInfo.t == 1 && !bidOnly && bidSsps.isNotEmpty()) {
                val bidSources = PriceCalculator.buildAdSources(bidSsps, adUnitInfo, "", adRequestInfo, bidPrice)
                BidRequester.requestBids(
                    context,
                    bidSources,
                    listOf(AdFormat.R),
                    adUnitInfo,
                    notifyOnLoad,
                    RewardedFailureLambda(
                        context,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        rewardListener,
                        bidPrice,
                        notifyOnLoad,
                        onAdLoadCompleted,
                        attempt,
                        maxAttempts,
                        adRequestInfo,
                        sspLimit
                    ),
                    RewardedRetryAction(
                        context,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        rewardListener,
                        bidPrice,
                        notifyOnLoad,
                        onAdLoadCompleted,
                        attempt,
                        maxAttempts,
                        adsError,
                        sspLimit
                    )
                )
                return
            }

            // When t is 1, bid-capable SSPs are left out of the waterfall because they compete
            // through adRequestInfo's winning bid instead. For other t values, every remaining SSP
            // is a waterfall source.
            val filteredSspsList = if (adUnitInfo.t == 1) {
                cappedSsps.filter { !it.value.isBidSupported() }.mapNotNull { it.value }
            } else {
                cappedSsps.mapNotNull { it.value }
            }

            adSources = PriceCalculator.buildAdSources(
                filteredSspsList.toList(),
                adUnitInfo,
                adRequestId,
                adRequestInfo,
                bidPrice
            )

            // With bidding, the sequence string lists the winning bid SSP first, then the
            // waterfall sources in built order, then the other bid-capable SSPs. Without bidding,
            // it lists the sources in AdSourcePriorityComparator order. Names are joined with no
            // separator.
            if (adUnitInfo.t == 1) {
                val bidSsps = cappedSsps.filter { it.value.isBidSupported() && it.value.getName() != adRequestInfo.sspName }.mapNotNull { it.value }
                val sb = StringBuilder(adRequestInfo.sspName)
                adSources.forEach { sb.append(it.ssp.getName()) }
                bidSsps.forEach { sb.append(it.getName()) }
                sspSequence = sb.toString()
            } else {
                sspSequence = adSources.sortedWith(AdSourcePriorityComparator()).joinToString(separator = "") { it.ssp.getName() }
            }

            // The winning bid SSP counts as one extra source. For example, 4 waterfall sources
            // plus a bid winner give totalSsps 5, which tryNextSequence later uses as the number
            // of failures that ends the round.
            totalSsps = adSources.size.plus(if (adRequestInfo.sspName.isNotEmpty()) {
                1
            } else {
                0
            })

            // The window start is at or past the end of the source list, so the waterfall is used
            // up. The bid winner is then tried alone at its bid price, and only if it is still
            // among the filtered SSPs. Otherwise the in-house and retry step runs.
            if (maxAttempts >= adSources.size) {
                if (adRequestInfo.isBidValid()) {
                    val bidSsp = cappedSsps.entries.firstOrNull { it.key == adRequestInfo.sspName }
                    if (bidSsp != null) {
                        CrackleRewardedAd.adLoader.loadSingleSsp(
                            sspPair = bidSsp.value, context = context,
                            adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener,
                            rewardListener = rewardListener, bidPrice = bidPrice, notifyOnLoad = notifyOnLoad,
                            onAdLoadCompleted = onAdLoadCompleted, attempt = maxAttempts,
                            maxAttempts = adSources.size, sspLimit = totalSsps, sspFloor = adRequestInfo.price,
                            adRequestInfo = adRequestInfo, bidOnly = bidOnly, sspSequence = sspSequence,
                            sspRetry = sspLimit, inHouseInfo = null
                        )
                        return
                    }
                }
                tryLoadAd(
                    context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId,
                    listener = listener, rewardListener = rewardListener, bidPrice = bidPrice,
                    notifyOnLoad = notifyOnLoad, onAdLoadCompleted = onAdLoadCompleted, attempt = maxAttempts,
                    maxAttempts = adSources.size, sspLimit = totalSsps, adRequestInfo = adRequestInfo,
                    bidOnly = bidOnly, sspSequence = "", sspRetry = sspLimit, inHouseInfo = null
                )
                return
            }

            // Launches every source from index maxAttempts up to maxAttempts + t - 1 at the same
            // time. With maxAttempts 2, t 3 and 4 sources, indices 2 and 3 load and index 4 is
            // skipped by getOrNull. Each load receives its own index as attempt.
            for (i in maxAttempts..<adUnitInfo.t + maxAttempts) {
                val adSource = adSources.getOrNull(i)
                if (adSource != null) {
                    CrackleRewardedAd.adLoader.loadSingleSsp(sspPair = adSource.ssp, context = context,
                        adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener,
                        rewardListener = rewardListener, bidPrice = bidPrice, notifyOnLoad = notifyOnLoad,
                        onAdLoadCompleted = onAdLoadCompleted, attempt = i, maxAttempts = adSources.size,
                        sspLimit = totalSsps, sspFloor = adSource.floorPrice, adRequestInfo = adRequestInfo,
                        bidOnly = bidOnly, sspSequence = sspSequence, sspRetry = sspLimit, inHouseInfo = null
                    )
                }
            }
        } catch (th: Throwable) {
            // Error code 2 marks failures in the sequence step; the completion callback still
            // fires so a waiting caller is released.
            ErrorReporter.reportError(
                errorMessage = th.stackTraceToString(),
                type = "CrackleRewardedAd_static_Function",
                errorCode = "2"
            )
            if (notifyOnLoad) {
                onAdLoadCompleted()
            }
        }
    }
    /**
     * Loads one SSP. It picks the ad unit id, checks that the SSP is enabled for rewarded ads,
     * then either bids first or loads directly. When the SSP cannot be used, the load counts as a
     * failure for the current window.
     */
    fun loadSingleSsp(sspPair: SSP, context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?, rewardListener: CrackleUserRewardListener?, bidPrice: Double, notifyOnLoad: Boolean, onAdLoadCompleted: () -> Unit, attempt: Int, maxAttempts: Int, sspLimit: Int, sspFloor: Double, adRequestInfo: AdRequestInfo, bidOnly: Boolean, sspSequence: String, sspRetry: Int, inHouseInfo: InHouseInfo?) {
        try {
            // The winning bid SSP must load the placement that won the auction, but only when t is
            // 1. Every other case looks up the ad unit that matches sspFloor.
            val adUnitId = if (adRequestInfo.sspName == sspPair.getName() && adUnitInfo.t == 1) {
                adRequestInfo.placementId
            } else {
                adUnitInfo.getFloorPriceAdUnit(context,
                    sspPair,
                    sspPair.getName(),
                    sspFloor
                )
            }
            // Only the second list of the pair decides whether this SSP may load; the first list
            // is passed to loadFromSsp for the load parameters.
            val sspsList = context.getSspList(AdFormat.R
            )
            // A load needs an ad unit id, or in-house info that supplies its own unit through c.
            // An empty id with no in-house info falls through to the failure handling below.
            if (sspPair.getName() in sspsList.second && (adUnitId.isNotEmpty() || inHouseInfo != null)) {
                // A bid-capable SSP outside the t == 1 flow bids for itself at sspFloor. The
                // timeout is armed through startAdRequest before the bid request, so a bid that
                // never answers still reaches handleSspFailure. The returned proxy is not used
                // here.
                if (sspPair.isBidSupported() && adUnitInfo.t != 1) {
                    startAdRequest(sspName = sspPair.getName(), context = context,
                        adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener,
                        rewardListener = rewardListener, bidPrice = bidPrice, notifyOnLoad = notifyOnLoad,
                        onAdLoadCompleted = onAdLoadCompleted, attempt = attempt, maxAttempts = maxAttempts,
                        sspLimit = sspLimit, adRequestInfo = adRequestInfo, bidOnly = bidOnly,
                        sspSequence = sspSequence, sspRetry = sspRetry, startTime = System.currentTimeMillis(),
                        inHouseInfo = inHouseInfo, scheduleRetry = true)

                    BidRequester.requestBids(
                        context,
                        listOf(
                            AdSource(sspPair, sspFloor)
                        ),
                        listOf(AdFormat.R),
                        adUnitInfo,
                        notifyOnLoad,
                        RewardedFailureAction(
                            context,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            rewardListener,
                            bidPrice,
                            notifyOnLoad,
                            onAdLoadCompleted,
                            attempt,
                            maxAttempts,
                            sspLimit,
                            adRequestInfo,
                            bidOnly,
                            sspSequence,
                            sspRetry,
                            inHouseInfo
                        ),
                        LoadAdResultLambda(
                            sspsList,
                            sspPair,
                            context,
                            adUnitInfo,
                            adRequestId,
                            listener,
                            rewardListener,
                            bidPrice,
                            notifyOnLoad,
                            onAdLoadCompleted,
                            attempt,
                            maxAttempts,
                            sspLimit,
                            bidOnly,
                            sspSequence,
                            sspRetry,
                            inHouseInfo
                        )
                    )
                } else {
                    // The in-house unit id takes priority over the looked-up ad unit. Frequency
                    // loads are recorded only for SSPs that do not bid.
                    val adUnitToLoad = inHouseInfo?.c ?: adUnitId
                    loadFromSsp(sspPair, context, adUnitInfo, adRequestId, listener, rewardListener, bidPrice, notifyOnLoad, onAdLoadCompleted, attempt, maxAttempts, sspLimit, bidOnly, sspSequence, sspRetry, inHouseInfo, adUnitToLoad, sspFloor, adRequestInfo, sspsList.first, !sspPair.isBidSupported())
                }
                return
            }
            // When t is 1, a failed SSP first tries to hand over to the bid winner through
            // handleSspFailure with a fresh flag. The per-request failure counter is then advanced
            // in either case.
            if (adUnitInfo.t == 1) {
                handleSspFailure(
                    AtomicBoolean(false),
                    sspPair.getName(),
                    context,
                    adUnitInfo,
                    adRequestId,
                    listener,
                    rewardListener,
                    bidPrice,
                    notifyOnLoad,
                    onAdLoadCompleted,
                    attempt,
                    maxAttempts,
                    sspLimit,
                    adRequestInfo,
                    bidOnly,
                    sspSequence,
                    sspRetry,
                    inHouseInfo
                )
            }
            tryNextSequence(context, adUnitInfo, adRequestId, listener, rewardListener, bidPrice, notifyOnLoad, onAdLoadCompleted, attempt, maxAttempts, sspLimit, adRequestInfo, bidOnly, sspSequence, sspRetry, inHouseInfo)
        } catch (th: Throwable) {
            ErrorReporter.reportError(
                errorMessage = th.stackTraceToString(),
                type = "CrackleRewardedAd_static_Function",
                errorCode = "3"
            )
            if (notifyOnLoad) {
                onAdLoadCompleted()
            }
        }
    }
    /**
     * Reacts to one SSP failing or timing out. It either switches to the winning bid SSP, moves
     * the waterfall window forward, or does nothing, so the round ends through tryNextSequence.
     */
    fun handleSspFailure(isAdStatusReturned: AtomicBoolean, sspName: String, context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?, rewardListener: CrackleUserRewardListener?, bidPrice: Double, notifyOnLoad: Boolean, onAdLoadCompleted: () -> Unit, attempt: Int, maxAttempts: Int, sspLimit: Int, adRequestInfo: AdRequestInfo, bidOnly: Boolean, sspSequence: String, sspRetry: Int, inHouseInfo: InHouseInfo?) {
        try {
            // getAndSet makes the first of the timeout task and the listener proxy the only one
            // that acts on this load. Any load is also ignored once an ad has been returned for
            // the request.
            if (AdReturnedCache.getIsAdReturned(adRequestId) || isAdStatusReturned.getAndSet(true)) {
                return
            }
            // For callers that wait for completion, a valid bid from another SSP is tried right
            // away at its bid price. If that SSP is not initialized, nothing more happens here.
            if (notifyOnLoad && adRequestInfo.isBidValid() && adRequestInfo.sspName != sspName) {
                val bidSspPair = AdCache.initializedSsps[adRequestInfo.sspName]
                if (bidSspPair != null) {
                    CrackleRewardedAd.adLoader.loadSingleSsp(sspPair = bidSspPair, context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener, rewardListener = rewardListener, bidPrice = bidPrice, notifyOnLoad = true, onAdLoadCompleted = onAdLoadCompleted, attempt = attempt, maxAttempts = maxAttempts, sspLimit = sspLimit, sspFloor = adRequestInfo.price, adRequestInfo = adRequestInfo, bidOnly = bidOnly, sspSequence = sspSequence, sspRetry = sspRetry, inHouseInfo = inHouseInfo)
                    return
                }
            } else {
                // While sources remain after this one, the sequence restarts with the window
                // starting at attempt + 1 and with the failed SSP's bid cleared. For example,
                // attempt 0 of 3 sources restarts at index 1, and attempt 2 of 3 goes on to the
                // bid check.
                if (attempt < maxAttempts - 1) {
                    loadSspSequence(context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener, rewardListener = rewardListener, bidPrice = bidPrice, notifyOnLoad = notifyOnLoad, onAdLoadCompleted = onAdLoadCompleted, attempt = 0, maxAttempts = attempt + 1, adRequestInfo = adRequestInfo.clearBidForSsp(sspName), bidOnly = bidOnly, adsError = AdErrors.internalError, sspLimit = sspRetry)
                    return
                }
                // Once the waterfall is used up, the winning bid SSP is the last thing tried, as
                // long as the failure did not come from it.
                if (adRequestInfo.isBidValid() && adRequestInfo.sspName != sspName) {
                    val bidSspPair = AdCache.initializedSsps[adRequestInfo.sspName]
                    if (bidSspPair != null) {
                        CrackleRewardedAd.adLoader.loadSingleSsp(sspPair = bidSspPair, context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener, rewardListener = rewardListener, bidPrice = bidPrice, notifyOnLoad = notifyOnLoad, onAdLoadCompleted = onAdLoadCompleted, attempt = attempt, maxAttempts = maxAttempts, sspLimit = sspLimit, sspFloor = adRequestInfo.price, adRequestInfo = adRequestInfo, bidOnly = bidOnly, sspSequence = sspSequence, sspRetry = sspRetry, inHouseInfo = inHouseInfo)
                        return
                    }
                }
            }
        } catch (th: Throwable) {
            ErrorReporter.reportError(
                errorMessage = th.stackTraceToString(),
                type = "CrackleRewardedAd_static_Function",
                errorCode = "5"
            )
            if (notifyOnLoad) {
                onAdLoadCompleted()
            }
        }
    }

    /**
     * Holds steps that need no instance; the two that re-enter instance methods go through the
     * shared adLoader.
     */
    companion object {
        /**
         * Builds the listener proxy for one SSP load and, when needed, arms a timeout of
         * adUnitInfo.aq ms. The timeout and the proxy share one flag, so only one of them reports
         * the outcome.
         */
        fun startAdRequest(sspName: String, context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?, rewardListener: CrackleUserRewardListener?, bidPrice: Double, notifyOnLoad: Boolean, onAdLoadCompleted: () -> Unit, attempt: Int, maxAttempts: Int, sspLimit: Int, adRequestInfo: AdRequestInfo, bidOnly: Boolean, sspSequence: String, sspRetry: Int, startTime: Long, inHouseInfo: InHouseInfo?, scheduleRetry: Boolean): RewardedAdListenerProxy {
            val isAdStatusReturned = AtomicBoolean(false)
            if (notifyOnLoad) {
                try {
                    // No timeout is set when aq is 0, for in-house loads, or when the caller asked
                    // for none.
                    if (adUnitInfo.aq != 0L && inHouseInfo == null && scheduleRetry) {
                        // When t is 1, a timeout goes into the failure handling for this SSP. For
                        // other t values, only the load at index 0 sets a timeout, and that
                        // timeout skips straight to the in-house and retry step.
                        if (adUnitInfo.t == 1) {
                            TaskExecutor.runBackgroundTaskWithDelay(
                                {
                                    dispatchRetry(
                                        isAdStatusReturned,
                                        sspName,
                                        context,
                                        adUnitInfo,
                                        adRequestId,
                                        listener,
                                        rewardListener,
                                        bidPrice,
                                        notifyOnLoad,
                                        onAdLoadCompleted,
                                        attempt,
                                        maxAttempts,
                                        sspLimit,
                                        adRequestInfo,
                                        bidOnly,
                                        sspSequence,
                                        sspRetry,
                                        inHouseInfo
                                    )
                                },
                                adUnitInfo.aq
                            )
                        } else if (attempt == 0) {
                            TaskExecutor.runBackgroundTaskWithDelay({
                                runIfNotReturned(adRequestId, isAdStatusReturned, context, adUnitInfo, listener, rewardListener, bidPrice, notifyOnLoad, onAdLoadCompleted, attempt, maxAttempts, sspLimit, adRequestInfo, bidOnly, sspSequence, sspRetry, inHouseInfo)
                            }, adUnitInfo.aq)
                        }
                    }
                } catch (th: Throwable) {
                    ErrorReporter.reportError(
                        errorMessage = th.stackTraceToString(),
                        type = "CrackleRewardedAd_static_Function",
                        errorCode = "4"
                    )
                    onAdLoadCompleted()
                }
            }
            // The proxy gets the same isAdStatusReturned flag the delayed task checks, which ties
            // the two together.
            return RewardedAdListenerProxy(adRequestId, adRequestInfo, sspName, notifyOnLoad, onAdLoadCompleted, isAdStatusReturned, adUnitInfo, startTime,
                context,
                listener,
                rewardListener,
                bidPrice,
                attempt,
                maxAttempts,
                sspLimit,
                bidOnly,
                sspSequence,
                sspRetry,
                inHouseInfo)
        }
        /**
         * Starts a new full load round for the same request id, with the round count raised by
         * one. For example, sspRetry 0 starts a round with sspLimit 1.
         */
        fun retryLoad(context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?, rewardListener: CrackleUserRewardListener?, bidPrice: Double, sspRetry: Int) {
            loadRewardedAd(
                context = context,
                adUnitInfo = adUnitInfo,
                adRequestId = adRequestId,
                listener = listener,
                rewardListener = rewardListener,
                bidPrice = bidPrice,
                sspLimit = sspRetry + 1
            )
        }

        /**
         * Entry point. Without a request id, a new one comes from AdRequestTracker; with
         * notifyOnLoad false, the completion callback is never called by this class.
         */
        fun loadRewardedAd(context: Context, adUnitInfo: AdUnitInfo, adRequestId: String = AdRequestTracker.newRequestId(), listener: CrackleAdListener? = null, rewardListener: CrackleUserRewardListener? = null, bidPrice: Double = 0.0, notifyOnLoad: Boolean = false, onAdLoadCompleted: () -> Unit = {}, sspLimit: Int = 0) {
            try {
                // The load action and the error action both go to the frequency cap check. Only
                // the error action receives adRequestId and notifyOnLoad.
                FrequencyCapper.checkFrequencyCap(
                    adUnitInfo = adUnitInfo, viewAdListener = null, adListener = listener, notifyOnFailure = notifyOnLoad, isAdRequestInitiated = CrackleRewardedAd.sdkInitialized,
                    cacheFunc =
                        RewardedAdLoadAction(
                            context, adUnitInfo, listener, rewardListener, bidPrice, onAdLoadCompleted, sspLimit
                        ),
                    func = RewardedErrorAction(
                        context,
                        adUnitInfo,
                        adRequestId,
                        listener,
                        rewardListener,
                        bidPrice,
                        notifyOnLoad,
                        onAdLoadCompleted,
                        sspLimit
                    )
                )
                // The request is counted under adUnitInfo.b once the cap check returns without
                // throwing, whichever action it chose.
                AdStats.recordRequest(
                    adUnitInfo.b
                )
            } catch (th: Throwable) {
                ErrorReporter.reportError(
                    errorMessage = th.stackTraceToString(),
                    type = "CrackleRewardedAd_static_Function",
                    errorCode = "1"
                )
                if (notifyOnLoad) {
                    onAdLoadCompleted()
                }
            }
        }
        /**
         * Final step of a round. It tries in-house ads once, then may schedule the next full
         * round, and signals completion.
         */
        fun tryLoadAd(context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?, rewardListener: CrackleUserRewardListener?, bidPrice: Double, notifyOnLoad: Boolean, onAdLoadCompleted: () -> Unit, attempt: Int, maxAttempts: Int, sspLimit: Int, adRequestInfo: AdRequestInfo, bidOnly: Boolean, sspSequence: String, sspRetry: Int, inHouseInfo: InHouseInfo?) {
            try {
                // In-house is tried only once. When inHouseInfo is already set, the call goes
                // straight to the retry step. The pick uses the higher of bidPrice and the unit
                // floor and ignores adRequestInfo.price.
                if (inHouseInfo == null) {
                    val inHouseSelectedInfo = adUnitInfo.pickInHouseInfo(maxOf(bidPrice, adUnitInfo.f)
                    )
                    if (inHouseSelectedInfo != null) {
                        // SSP "13" serves the in-house ads
                        val inHouseSspPair = AdCache.initializedSsps["13"]
                        if (inHouseSspPair != null) {
                            CrackleRewardedAd.adLoader.loadSingleSsp(sspPair = inHouseSspPair, context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener, rewardListener = rewardListener, bidPrice = bidPrice, notifyOnLoad = notifyOnLoad, onAdLoadCompleted = onAdLoadCompleted, attempt = attempt, maxAttempts = maxAttempts, sspLimit = sspLimit, sspFloor = maxOf(bidPrice, adUnitInfo.f), adRequestInfo = adRequestInfo, bidOnly = bidOnly, sspSequence = sspSequence, sspRetry = sspRetry, inHouseInfo = inHouseSelectedInfo)
                            return
                        }
                    }
                }
                // Another round is scheduled only while the unit allows retries, no ad has been
                // returned and the round count is below adUnitInfo.z. With z 2, rounds 0 and 1
                // schedule another round and round 2 does not. The delay grows with the round
                // number.
                if (AdCache.shouldRetryLoad(adUnitInfo) && !AdReturnedCache.getIsAdReturned(adRequestId) && sspRetry < adUnitInfo.z) {
                    TaskExecutor.runBackgroundTaskWithDelay(
                        { retryLoad(context, adUnitInfo, adRequestId, listener, rewardListener, bidPrice, sspRetry) },
                        MediationManager.getRetryDelay(sspRetry + 1)
                    )
                }
                // Completion is signalled even when a retry round has just been scheduled, so the
                // caller is not held for the delayed round.
                if (notifyOnLoad) {
                    onAdLoadCompleted()
                }
            } catch (th: Throwable) {
                ErrorReporter.reportError(
                    errorMessage = th.stackTraceToString(),
                    type = "CrackleRewardedAd_static_Function",
                    errorCode = "7"
                )
                if (notifyOnLoad) {
                    onAdLoadCompleted()
                }
            }
        }
        /**
         * Timeout path for loads where t is not 1. It uses the same first-wins guard as
         * handleSspFailure, then moves straight to in-house ads or retry instead of the next
         * source.
         */
        fun runIfNotReturned(adRequestId: String, isAdStatusReturned: AtomicBoolean, context: Context, adUnitInfo: AdUnitInfo, listener: CrackleAdListener?, rewardListener: CrackleUserRewardListener?, bidPrice: Double, notifyOnLoad: Boolean, onAdLoadCompleted: () -> Unit, attempt: Int, maxAttempts: Int, sspLimit: Int, adRequestInfo: AdRequestInfo, bidOnly: Boolean, sspSequence: String, sspRetry: Int, inHouseInfo: InHouseInfo?) {
            if (AdReturnedCache.getIsAdReturned(adRequestId) || isAdStatusReturned.getAndSet(true)) {
                return
            }
            tryLoadAd(
                context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId,
                listener = listener, rewardListener = rewardListener, bidPrice = bidPrice,
                notifyOnLoad = notifyOnLoad, onAdLoadCompleted = onAdLoadCompleted,
                attempt = attempt, maxAttempts = maxAttempts, sspLimit = sspLimit,
                adRequestInfo = adRequestInfo, bidOnly = bidOnly, sspSequence = sspSequence,
                sspRetry = sspRetry, inHouseInfo = inHouseInfo
            )
        }
        /**
         * Timeout path for the t == 1 flow; it reaches the instance failure handler through the
         * shared adLoader.
         */
        fun dispatchRetry(isAdStatusReturned: AtomicBoolean, sspName: String, context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?, rewardListener: CrackleUserRewardListener?, bidPrice: Double, notifyOnLoad: Boolean, onAdLoadCompleted: () -> Unit, attempt: Int, maxAttempts: Int, sspLimit: Int, adRequestInfo: AdRequestInfo, bidOnly: Boolean, sspSequence: String, sspRetry: Int, inHouseInfo: InHouseInfo?) {
            CrackleRewardedAd.adLoader.handleSspFailure(isAdStatusReturned, sspName, context, adUnitInfo, adRequestId, listener, rewardListener, bidPrice, notifyOnLoad, onAdLoadCompleted, attempt, maxAttempts, sspLimit, adRequestInfo, bidOnly, sspSequence, sspRetry, inHouseInfo)
        }
        /**
         * Performs the actual SSP load. It builds the proxy listener, the price and bind
         * callbacks, the cache name and any add-on units, then records frequency and request
         * stats.
         */
        fun loadFromSsp(ssp: SSP, context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?, rewardListener: CrackleUserRewardListener?, bidPrice: Double, notifyOnLoad: Boolean, onAdLoadCompleted: () -> Unit, attempt: Int, maxAttempts: Int, sspLimit: Int, bidOnly: Boolean, sspSequence: String, sspRetry: Int, inHouseInfo: InHouseInfo?, sspAdUnitId: String, sspFloor: Double, adRequestInfo: AdRequestInfo, sspsList: List<String>, trackLoad: Boolean) {
            try {
                // For a bid-capable SSP with t other than 1, loadSingleSsp arms the timeout itself
                // before requesting the bid, so this call does not arm a second one.
                val sspListener = startAdRequest(sspName = ssp.getName(), context = context,
                    adUnitInfo = adUnitInfo, adRequestId = adRequestId, listener = listener,
                    rewardListener = rewardListener, bidPrice = bidPrice, notifyOnLoad = notifyOnLoad,
                    onAdLoadCompleted = onAdLoadCompleted, attempt = attempt, maxAttempts = maxAttempts,
                    sspLimit = sspLimit, adRequestInfo = adRequestInfo, bidOnly = bidOnly,
                    sspSequence = sspSequence, sspRetry = sspRetry, startTime = System.currentTimeMillis(),
                    inHouseInfo = inHouseInfo, scheduleRetry = !(ssp.isBidSupported() && adUnitInfo.t != 1))
                val inHouseListener = SspBindAction(context, adUnitInfo, ssp, inHouseInfo)
                val priceReporter = SspPriceLambda(adUnitInfo, ssp)
                // In-house loads pass their non-null d, e, f, l, m and n values; all other loads
                // pass the payload carried in adRequestInfo.
                val sspCacheName = inHouseInfo?.let { listOfNotNull(it.d, it.e, it.f, it.l, it.m, it.n) } ?: adRequestInfo.payload
                // Add-on ad units are looked up at sspFloor, and only for SSPs that support them
                // for rewarded ads.
                val addOnAdUnits = if (ssp.isAddOnAdUnitIdSupported(AdFormat.R)) {
                    adUnitInfo.getAddOnAdUnits(context, ssp, sspFloor)
                } else {
                    emptyMap()
                }
                ssp.loadRewardedAd(context, sspAdUnitId, sspListener, inHouseListener, priceReporter, sspFloor, sspCacheName, addOnAdUnits, adUnitInfo.aq, AdCache.buildLoadParams(context, ssp, sspAdUnitId, bidPrice, sspSequence, notifyOnLoad, sspsList), adUnitInfo.v, adUnitInfo.b)
                // Frequency loads are recorded after loadRewardedAd returns, so a load that throws
                // is not counted.
                if (trackLoad) {
                    FrequencyCaps.recordLoad(ssp.getName(), adUnitInfo)
                }
                AdStats.recordSspRequest(adUnitInfo.b, ssp.getName(), notifyOnLoad)
            } catch (th: Throwable) {
                ErrorReporter.reportError(
                    errorMessage = th.stackTraceToString(),
                    type = "CrackleRewardedAd_static_Function",
                    errorCode = "3F"
                )
                if (notifyOnLoad) {
                    onAdLoadCompleted()
                }
            }
        }
        /**
         * Counts one finished SSP in the current window. When the count reaches the expected
         * total, the counter is removed and the in-house and retry step runs once for the window.
         */
        fun tryNextSequence(context: Context, adUnitInfo: AdUnitInfo, adRequestId: String, listener: CrackleAdListener?, rewardListener: CrackleUserRewardListener?, bidPrice: Double, notifyOnLoad: Boolean, onAdLoadCompleted: () -> Unit, attempt: Int, maxAttempts: Int, sspLimit: Int, adRequestInfo: AdRequestInfo, bidOnly: Boolean, sspSequence: String, sspRetry: Int, inHouseInfo: InHouseInfo?) {
            try {
                FullScreenParallelTracker.incrementCounter(adRequestId)
                // When t is 1, every source including the bid winner must finish. For other t
                // values, at most t loads run at once, so the target is capped at t. For example,
                // sspLimit 5 and t 3 give 3.
                val maxSspCount = if (adUnitInfo.t == 1) sspLimit else minOf(sspLimit, adUnitInfo.t)
                // Equality means the step fires exactly once. Removing the counter lets a later
                // window for the same request id start again from zero.
                if (FullScreenParallelTracker.getFullScreenParallelCount(adRequestId) == maxSspCount) {
                    FullScreenParallelTracker.removeCounter(adRequestId)
                    tryLoadAd(context, adUnitInfo, adRequestId, listener, rewardListener, bidPrice, notifyOnLoad, onAdLoadCompleted, attempt, maxAttempts, sspLimit, adRequestInfo, bidOnly, sspSequence, sspRetry, inHouseInfo)
                }
            } catch (th: Throwable) {
                ErrorReporter.reportError(
                    errorMessage = th.stackTraceToString(),
                    type = "CrackleRewardedAd_static_Function",
                    errorCode = "6"
                )
                if (notifyOnLoad) {
                    onAdLoadCompleted()
                }
            }
        }
    }
}
