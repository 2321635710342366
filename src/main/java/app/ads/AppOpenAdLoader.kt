/*
 * Loads an app-open ad by walking the configured SSPs, with optional bidding, an in-house fallback
 * and delayed retries. load gates the request through FrequencyCapper. loadNextSsps filters and
 * prices the initialized SSPs and hands them to loadFromSspAd, which requests a bid, loads through
 * loadFromSsp, or skips the SSP via handleLoadFailure and loadWithSequence. When the candidates
 * run out, loadInternal tries a cached in-house ad and may schedule a reload through delayedLoad
 * back into load. State is shared by request ID through AdReturnedCache and
 * FullScreenParallelTracker, and each SSP call has an AtomicBoolean so that only one of its
 * listener and its timeout acts.
 */
package app.ads

import ad.cache.AdRequestTracker
import ad.cache.getAddOnAdUnits
import ad.cache.getFloorPriceAdUnit
import ad.cache.isFloorPriceAdUnitAvailable
import ad.cache.pickInHouseInfo
import android.content.Context
import ad.cache.AdSource
import ad.cache.AdStats
import ad.cache.AdReturnedCache
import ad.cache.BidRequester
import ad.cache.ErrorReporter
import ad.cache.FrequencyCapper
import ad.cache.FrequencyCaps
import ad.cache.FullScreenParallelTracker
import ad.cache.PriceCalculator
import ad.cache.AdCache
import ad.cache.clearBidForSsp
import ad.cache.getSspList
import ad.cache.isBidValid
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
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
import kotlin.math.max

/**
 * Has no fields: every step passes the full request state along as arguments. Many steps call back
 * in through CrackleAppOpenAd.loader instead of this, so the instance held there is the one that
 * runs them.
 */
class AppOpenAdLoader {
    /**
     * 开屏广告加载入口：先做频率上限检查，再记录本次请求。
     *
     * @param context 用于访问 SSP、网络状态和存储的 Android Context。
     * @param adUnitInfo 标准化广告单元模型，包含 SSP 顺序、竞价设置和频率上限。
     * @param adRequestId 关联本次加载和回调的请求 ID，默认取当前时间戳。
     * @param listener 监听加载、展示、点击、收益和失败回调的广告事件监听器。
     * @param adzPrice 用于 bid 加载的初始广告价格。
     * @param triggerListener 为 true 时出错后调用 onAdLoadCompleted。
     * @param onAdLoadCompleted 加载结束后的内部完成回调。
     * @param attemptNum 当前重试次数，内部流程会递增它。
     */
    fun load(
        context: Context,
        adUnitInfo: AdUnitInfo,
        adRequestId: String = AdRequestTracker.newRequestId(),
        listener: CrackleAdListener? = null,
        adzPrice: Double = 0.0,
        triggerListener: Boolean = false,
        onAdLoadCompleted: () -> Unit = {},
        attemptNum: Int = 0,
    ) {
        // Errors from the frequency check are reported, and they end the load through
        // onAdLoadCompleted only when triggerListener is true. Every catch in this class reports
        // under the same type with its own code string, so the code identifies the method that
        // threw.
        try {
            // FrequencyCapper receives two callables built from these same arguments,
            // AppOpenAdLoadTask as cacheFunc and AppOpenLoadLambda as func, plus
            // CrackleAppOpenAd.loadingFlag. The first of them is built without adRequestId and
            // triggerListener.
            FrequencyCapper.checkFrequencyCap(
                adUnitInfo = adUnitInfo,
                viewAdListener = null,
                adListener = listener,
                notifyOnFailure = triggerListener,
                isAdRequestInitiated = CrackleAppOpenAd.loadingFlag,
                cacheFunc = AppOpenAdLoadTask(
                    context, adUnitInfo, listener,
                    adzPrice, onAdLoadCompleted, attemptNum
                ),
                func = AppOpenLoadLambda(
                    context, adUnitInfo, adRequestId, listener,
                    adzPrice, triggerListener, onAdLoadCompleted, attemptNum
                )
            )
            // Runs after checkFrequencyCap returns, whatever it decided, so the request count for
            // adUnitInfo.b grows on every load call that does not throw first.
            AdStats.recordRequest(adUnitInfo.b)
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(
                errorMessage = throwable.stackTraceToString(),
                type = "CrackleAppOpenAd_static_Function",
                errorCode = "1"
            )
            if (triggerListener) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * 所有 SSP 都尝试过后的收尾：优先使用缓存的自有广告，否则按配置安排延迟重试并结束加载。
     *
     * @param context 用于访问 SSP、网络状态和存储的 Android Context。
     * @param crackleAdUnitInfo 标准化广告单元模型，包含 SSP 顺序、竞价设置和频率上限。
     * @param adRequestId 关联本次加载、竞价请求和回调的内部事件 ID。
     * @param listener 监听加载、展示、点击、收益和失败回调的广告事件监听器。
     * @param adzPrice 用于 bid 加载的初始广告价格。
     * @param triggerListener 为 true 时结束或出错后调用 onAdLoadCompleted。
     * @param onAdLoadCompleted 加载结束后的内部完成回调。
     * @param crackleBid 主竞价请求参数。
     * @param payloadData 本次加载的 SSP 序列字符串。
     * @param loopLimit 已进行的延迟重试次数。
     * @param inHouseResponse 已有的自有广告数据，为 null 时会尝试缓存的自有广告。
     */
    fun loadInternal(
        context: Context,
        crackleAdUnitInfo: AdUnitInfo,
        adRequestId: String,
        listener: CrackleAdListener?,
        adzPrice: Double,
        triggerListener: Boolean,
        onAdLoadCompleted: () -> Unit,
        attemptNum: Int,
        startIndex: Int,
        loopCount: Int,
        crackleBid: AdRequestInfo,
        skipInhouseAds: Boolean,
        payloadData: String,
        loopLimit: Int,
        inHouseResponse: InHouseInfo?,
    ) {
        // Final step once the SSP candidates are used up, reached from loadNextSsps,
        // loadWithSequence and the timeout path. Callers hand their maxContime in as loopCount and
        // their loopCount in as loopLimit, and it is loopLimit that is compared with z below.
        try {
            // Methods further down the chain pass the in-house data they were given back in here.
            // So once the cached fallback has been dispatched, a later pass skips it and goes
            // straight to the retry decision.
            if (inHouseResponse == null) {
                // The price passed to pickInHouseInfo is the larger of adzPrice and f. For
                // example, adzPrice 0.5 with f 1.2 asks for 1.2, and the same value becomes
                // triggerPrice below.
                val cacheAd = crackleAdUnitInfo.pickInHouseInfo(max(adzPrice, crackleAdUnitInfo.f)
                )
                if (cacheAd != null) {
                    // The in-house ad loads through the SSP stored under key "13", the key that
                    // loadNextSsps excludes from ordinary candidates. If that SSP is not
                    // initialized, the cached ad is ignored and the retry step runs instead.
                    val ssp = AdCache.initializedSsps["13"]

                    if (ssp != null) {
                        // Passes cacheAd as inHouseInfo, so loadFromSspAd accepts the SSP even
                        // with an empty unit ID, and scheduleLoad arms no timeout for it.
                        CrackleAppOpenAd.loader.loadFromSspAd(
                            ssp, context,
                            crackleAdUnitInfo,
                            adRequestId,
                            listener,
                            adzPrice, triggerListener,
                            onAdLoadCompleted,
                            attemptNum, startIndex,
                            loopCount,
                            max(adzPrice, crackleAdUnitInfo.f),
                            crackleBid,
                            skipInhouseAds,
                            payloadData,
                            loopLimit,
                            cacheAd
                        )
                        // Returning here skips the onAdLoadCompleted call at the end of this
                        // method.
                        return
                    }
                }
            }

            // A delayed reload is scheduled only when AdCache allows retries, no result has come
            // back for adRequestId, and fewer than z retries have run. With z = 3, loopLimit
            // values 0, 1 and 2 schedule a reload, and 3 stops.
            if (AdCache.shouldRetryLoad(crackleAdUnitInfo)) {
                if (
                    !AdReturnedCache.getIsAdReturned(adRequestId) &&
                    loopLimit < crackleAdUnitInfo.z
                ) {
                    // The delay comes from MediationManager.getRetryDelay(loopLimit + 1).
                    // delayedLoad receives loopLimit as attemptNum and adds one before calling
                    // load, so the reload after retry 0 runs with attemptNum 1.
                    TaskExecutor.runBackgroundTaskWithDelay(
                        {
                            delayedLoad(
                                context = context,
                                adUnitInfo = crackleAdUnitInfo,
                                adRequestId = adRequestId,
                                listener = listener,
                                adzPrice = adzPrice,
                                attemptNum = loopLimit
                            )
                        },
                        MediationManager.getRetryDelay(loopLimit + 1)
                    )
                }
            }

            // Completion is signalled even when a reload was just scheduled. That reload calls
            // load without triggerListener or onAdLoadCompleted, so it runs with false and an
            // empty callback.
            if (triggerListener) {
                onAdLoadCompleted.invoke()
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(
                errorMessage = throwable.stackTraceToString(),
                type = "CrackleAppOpenAd_static_Function",
                errorCode = "7"
            )
            if (triggerListener) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * 使用目标 SSP 加载开屏广告：可竞价的 SSP 先发起竞价，否则直接加载，不可用时走失败处理。
     *
     * @param ssp 从配置中解析出的目标 SSP 配置。
     * @param context 用于访问 SSP SDK、设备服务和网络状态的 Android Context。
     * @param crackleAdUnitInfo 标准化广告单元模型，包含 SDK 的 SSP 拨号顺序。
     * @param listener 监听加载、展示、点击、收益和失败回调的广告事件监听器。
     * @param adzPrice 底价。
     * @param triggerListener 触发标志。
     * @param triggerPrice 触发价格。
     * @param crackleAdRequest 主竞价请求参数。
     * @param skipInhouseBid 是否跳过自定义 SSP 竞价。
     * @param inHouseInfo 自定义 SSP 返回的广告载荷元数据。
     */
    fun loadFromSspAd(
        ssp: SSP,
        context: Context,
        crackleAdUnitInfo: AdUnitInfo,
        loadId: String,
        listener: CrackleAdListener?,
        adzPrice: Double,
        triggerListener: Boolean,
        actionOnAdLoadCompleted: () -> Unit,
        count: Int,
        jj: Int,
        maxContime: Int, triggerPrice: Double, crackleAdRequest: AdRequestInfo,
        skipInhouseBid: Boolean,
        sspSequenceId: String, loopLimit: Int,
        inHouseInfo: InHouseInfo?,
    ) {
        // Sends one SSP down one of three paths: a bid request when the SSP supports bidding and t
        // is not 1, a direct load, or a skip when the SSP is not in the app-open list or has
        // neither a unit ID nor in-house data. On the way down, maxContime is handed to
        // loadFromSsp as loopLimit and loopLimit as loopCount.
        try {
            // When t is 1 and this SSP matches the bid's n, the bid's own placementId is used
            // instead of a selected one.
            val adUnitId: String = if (
                crackleAdRequest.sspName == ssp.getName() &&
                crackleAdUnitInfo.t == 1
            ) {
                crackleAdRequest.placementId
            } else {
                // Otherwise the unit ID comes from getFloorPriceAdUnit at triggerPrice. An empty
                // result counts below as no usable unit unless in-house data is present.
                crackleAdUnitInfo.getFloorPriceAdUnit(context, ssp, ssp.getName(), triggerPrice
                )
            }

            // getSspList returns a pair. Its second part is used for the membership test below,
            // and its first part is passed to loadFromSsp as sspsToTry.
            val adList = context.getSspList(AdFormat.AO)

            if ( // ssp is present in ad list and either the adUnitId or in-house info is known
                adList.second.contains(ssp.getName()) &&
                (adUnitId.isNotEmpty() || inHouseInfo != null)
            ) {
                // Bidding is used only when the SSP supports it and t is not 1. When t is 1, even
                // a bid-capable SSP loads directly through loadFromSsp.
                if (
                    ssp.isBidSupported() &&
                    crackleAdUnitInfo.t != 1
                ) {
                    // scheduleLoad is called here only to arm its timeout, and the listener it
                    // returns is dropped. Because t is not 1 on this path, that timeout is armed
                    // only when count is 0, triggerListener is true, aq is non-zero and
                    // inHouseInfo is null.
                    scheduleLoad(
                        ssp.getName(), context, crackleAdUnitInfo,
                        loadId, listener,
                        adzPrice, triggerListener,
                        actionOnAdLoadCompleted, count,
                        jj, maxContime,
                        crackleAdRequest, skipInhouseBid,
                        sspSequenceId, loopLimit,
                        System.currentTimeMillis(),
                        inHouseInfo, true
                    )

                    // The bid request covers just this SSP at triggerPrice and only the app-open
                    // format. AppOpenFailureLambda and SspBidRetryAction receive the same request
                    // state as this call.
                    BidRequester.requestBids(
                        context, listOf(
                            AdSource(
                                ssp, triggerPrice
                            )
                        ),
                        listOf(
                            AdFormat.AO
                        ),
                        crackleAdUnitInfo,
                        triggerListener,
                        AppOpenFailureLambda(
                            context,
                            crackleAdUnitInfo,
                            loadId,
                            listener,
                            adzPrice,
                            triggerListener,
                            actionOnAdLoadCompleted,
                            count,
                            jj,
                            maxContime,
                            crackleAdRequest,
                            skipInhouseBid,
                            sspSequenceId,
                            loopLimit,
                            inHouseInfo
                        ),
                        SspBidRetryAction(
                            adList,
                            ssp,
                            context,
                            crackleAdUnitInfo,
                            loadId,
                            listener,
                            adzPrice,
                            triggerListener,
                            actionOnAdLoadCompleted,
                            count,
                            jj,
                            maxContime,
                            skipInhouseBid,
                            sspSequenceId,
                            loopLimit,
                            inHouseInfo
                        )
                    )
                    return
                }

                // The ID sent to the SSP is inHouseInfo.c when in-house data is present, otherwise
                // the selected adUnitId.
                val inHouseBidPrice = inHouseInfo?.c ?: adUnitId
                // highestBid is true only for SSPs without bid support, so only they record a
                // frequency-cap load in loadFromSsp.
                loadFromSsp(
                    ssp = ssp, context = context,
                    crackleAdUnitInfo = crackleAdUnitInfo,
                    adRequestId = loadId,
                    listener = listener,
                    adzPrice = adzPrice, triggerListener = triggerListener,
                    onAdLoadCompleted = actionOnAdLoadCompleted,
                    attemptNum = count, startIndex = jj,
                    loopLimit = maxContime,
                    skipInhouseBid = skipInhouseBid,
                    sspSequenceId = sspSequenceId,
                    loopCount = loopLimit,
                    inHouseInfo = inHouseInfo,
                    adId = inHouseBidPrice,
                    triggerPrice = triggerPrice,
                    crackleAdRequest = crackleAdRequest,
                    sspsToTry = adList.first,
                    highestBid = !ssp.isBidSupported()
                )
                return
            }

            // Reached when the SSP is not usable. When t is 1, the failure handler runs with a
            // fresh AtomicBoolean, so only AdReturnedCache can stop it. loadWithSequence below
            // still runs afterwards for every value of t.
            if (
                crackleAdUnitInfo.t == 1
            ) {
                handleLoadFailure(
                    loadID = AtomicBoolean(false),
                    sspName = ssp.getName(), context = context,
                    adUnitInfo = crackleAdUnitInfo,
                    loadId = loadId, listener = listener,
                    price = adzPrice, triggerListener = triggerListener,
                    actionOnAdLoadCompleted = actionOnAdLoadCompleted,
                    count = count, jj = jj,
                    inHouseFail = maxContime,
                    crackleBid = crackleAdRequest,
                    skipInhouseBid = skipInhouseBid,
                    sspSequenceId = sspSequenceId,
                    loopCount = loopLimit,
                    inHouseInfo = inHouseInfo
                )
            }

            // Counts this SSP as finished for the parallel tracker even though nothing was loaded,
            // so a batch can still reach its limit when some of its members are skipped.
            loadWithSequence(
                context = context,
                adUnitInfo = crackleAdUnitInfo, loadId = loadId,
                listener = listener,
                adzPrice = adzPrice, triggerListener = triggerListener,
                actionOnAdLoadCompleted = actionOnAdLoadCompleted,
                count = count, jj = jj, maxContime = maxContime,
                inHouseAds = crackleAdRequest,
                skipInhouseBid = skipInhouseBid, sspSequenceId = sspSequenceId,
                loopCount = loopLimit,
                inHouseInfo = inHouseInfo
            )
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(
                errorMessage = throwable.stackTraceToString(),
                type = "CrackleAppOpenAd_static_Function",
                errorCode = "3"
            )
            if (triggerListener) {
                actionOnAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * 调用目标 SSP 的开屏加载，并记录本次 SSP 请求。
     *
     * @param ssp 从配置中解析出的目标 SSP 配置。
     * @param context 用于访问 SSP SDK、设备服务和网络状态的 Android Context。
     * @param crackleAdUnitInfo 标准化广告单元模型，包含 SDK 的 SSP 拨号顺序。
     * @param adRequestId 关联本次加载、竞价请求和回调的内部事件 ID。
     * @param listener 监听加载、展示、点击、收益和失败回调的广告事件监听器。
     * @param adzPrice 底价。
     * @param triggerListener 触发标志。
     * @param attemptNum 当前重试次数。
     * @param skipInhouseBid 是否跳过自定义 SSP 竞价。
     * @param adId 传给 SSP 的广告单元 ID。
     * @param triggerPrice 触发价格。
     * @param crackleAdRequest 主竞价请求参数。
     * @param sspsToTry 可用于本次加载尝试的 SSP 候选列表。
     * @param highestBid 为 true 时记录该 SSP 的频率上限计数。
     */
    fun loadFromSsp(
        ssp: SSP, context: Context, crackleAdUnitInfo: AdUnitInfo,
        adRequestId: String, listener: CrackleAdListener?,
        adzPrice: Double, triggerListener: Boolean,
        onAdLoadCompleted: () -> Unit,
        attemptNum: Int, startIndex: Int, loopLimit: Int,
        skipInhouseBid: Boolean,
        sspSequenceId: String, loopCount: Int,
        inHouseInfo: InHouseInfo?, adId: String, triggerPrice: Double,
        crackleAdRequest: AdRequestInfo, sspsToTry: List<String>,
        highestBid: Boolean,
    ) {
        // The listener is built, and any timeout armed, before ssp.loadAppOpenAd is called. The
        // frequency and stats records happen only if that call returns without throwing.
        try {
            val sspCallStartTime = System.currentTimeMillis()
            val sspLoadListener = CrackleAppOpenAd.loader.scheduleLoad(
                sspName = ssp.getName(), context = context,
                adUnitInfo = crackleAdUnitInfo,
                adRequestId = adRequestId, listener = listener,
                price = adzPrice, triggerListener = triggerListener,
                onAdLoadCompleted = onAdLoadCompleted, attemptNum = attemptNum,
                startIndex = startIndex, maxContime = loopLimit,
                crackleBid = crackleAdRequest, skipInhouseBid = skipInhouseBid,
                sspSequenceId = sspSequenceId, loopCount = loopCount,
                sspCallStartTime = sspCallStartTime,
                inHouseInfo = inHouseInfo, enableDelayedCheck = true
            )

            val actionOnAdClicked = ReportShowAction(
                context, crackleAdUnitInfo, ssp, inHouseInfo
            )

            val actionOnLadAdFailedToshowFullScreenContent =
                SspBidLambda(crackleAdUnitInfo, ssp)

            // With in-house data, extras is a list of whichever of d, e, f, l, m and n are
            // non-null. That list may be empty but is never null, so crackleAdRequest.payload is
            // used only when inHouseInfo is null.
            val extras: Any? = inHouseInfo?.let { cache ->
                listOfNotNull(
                    cache.d,
                    cache.e,
                    cache.f,
                    cache.l,
                    cache.m,
                    cache.n
                )
            }
            // In-house extras built by listOfNotNull take precedence over crackleAdRequest.payload.
            ssp.loadAppOpenAd(
                context,
                adId,
                sspLoadListener,
                actionOnAdClicked,
                actionOnLadAdFailedToshowFullScreenContent,
                triggerPrice,
                extras ?: crackleAdRequest.payload,
                if (ssp.isAddOnAdUnitIdSupported(AdFormat.AO)) {
                    // Add-on unit IDs are fetched at triggerPrice only for SSPs that report
                    // support for them in the app-open format. Other SSPs get an empty map.
                    crackleAdUnitInfo.getAddOnAdUnits(context, ssp, triggerPrice
                    )
                } else {
                    emptyMap()
                },
                crackleAdUnitInfo.aq,
                AdCache.buildLoadParams(
                    context, ssp, adId, adzPrice, sspSequenceId,
                    triggerListener, sspsToTry
                ),
                crackleAdUnitInfo.v,
                crackleAdUnitInfo.b,
            )

            if (highestBid) {
                FrequencyCaps.recordLoad(
                    ssp.getName(),
                    crackleAdUnitInfo
                )
            }

            // The per-SSP request count for b is recorded on every dispatch that did not throw,
            // with triggerListener passed along.
            AdStats.recordSspRequest(
                crackleAdUnitInfo.b,
                ssp.getName(),
                triggerListener
            )
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                errorMessage = t.stackTraceToString(),
                type = "CrackleAppOpenAd_static_Function",
                errorCode = "3F"
            )
            if (triggerListener) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * 统计同一请求已返回的并行加载数，全部返回后进入收尾加载。
     *
     * @param context 用于访问 SSP SDK、设备服务和网络状态的 Android Context。
     * @param adUnitInfo 标准化广告单元模型，包含 SDK 的 SSP 拨号顺序。
     * @param loadId 关联本次加载、竞价请求和回调的内部事件 ID，也用作并行计数的键。
     * @param listener 监听加载、展示、点击、收益和失败回调的广告事件监听器。
     * @param adzPrice 底价。
     * @param triggerListener 触发标志。
     * @param maxContime 本轮并行加载的数量上限。
     * @param inHouseAds 主竞价请求参数。
     * @param skipInhouseBid 是否跳过自定义 SSP 竞价。
     */
    fun loadWithSequence(
        context: Context, adUnitInfo: AdUnitInfo, loadId: String,
        listener: CrackleAdListener?, adzPrice: Double,
        triggerListener: Boolean,
        actionOnAdLoadCompleted: () -> Unit,
        count: Int, jj: Int, maxContime: Int,
        inHouseAds: AdRequestInfo,
        skipInhouseBid: Boolean, sspSequenceId: String,
        loopCount: Int,
        inHouseInfo: InHouseInfo?,
    ) {
        // Works as a join. Each call for loadId adds one to a shared counter, and only the call
        // that brings the counter to the limit moves on to loadInternal. Calls before that return
        // without doing anything else.
        try {
            FullScreenParallelTracker.incrementCounter(loadId)

            // When t is 1 the limit is maxContime itself; otherwise it is the smaller of
            // maxContime and t. For example, maxContime 4 and t 3 give a limit of 3, so the third
            // call for this loadId proceeds.
            val parallelLimit =
                if (adUnitInfo.t == 1) {
                    maxContime
                } else {
                    minOf(maxContime, adUnitInfo.t)
                }

            val adParallel = FullScreenParallelTracker.getFullScreenParallelCount(loadId)

            if (adParallel == parallelLimit) {
                // The counter is removed before loadInternal runs, so a later round for the same
                // loadId counts from zero again.
                FullScreenParallelTracker.removeCounter(loadId)

                // Argument names cross here: maxContime goes into loopCount and loopCount into
                // loopLimit, which loadInternal compares with z.
                loadInternal(
                    context = context, crackleAdUnitInfo = adUnitInfo,
                    adRequestId = loadId, listener = listener,
                    adzPrice = adzPrice, triggerListener = triggerListener,
                    onAdLoadCompleted = actionOnAdLoadCompleted,
                    attemptNum = count, startIndex = jj,
                    loopCount = maxContime,
                    crackleBid = inHouseAds,
                    skipInhouseAds = skipInhouseBid,
                    payloadData = sspSequenceId,
                    loopLimit = loopCount,
                    inHouseResponse = inHouseInfo,
                )
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                errorMessage = t.stackTraceToString(),
                type = "CrackleAppOpenAd_static_Function",
                errorCode = "6"
            )
            if (triggerListener) {
                actionOnAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * 筛选可用的 SSP 并按配置加载：可竞价时先发起竞价，否则按顺序加载一批 SSP。
     *
     * @param context 用于访问 SSP SDK、设备服务和网络状态的 Android Context。
     * @param crackleAdUnitInfo 标准化广告单元模型，包含 SDK 的 SSP 拨号顺序。
     * @param adRequestId 关联本次加载、竞价请求和回调的内部事件 ID。
     * @param listener 监听加载、展示、点击、收益和失败回调的广告事件监听器。
     * @param adzPrice 底价。
     * @param triggerListener 触发标志。
     * @param onAdLoadCompleted 加载结束后的内部完成回调。
     * @param retryCount 没有可用 SSP 时已重试的次数。
     * @param attemptNum 本轮从第几个 SSP 开始加载。
     * @param crackleBid 主竞价请求参数。
     * @param skipInhouseBid 是否跳过自定义 SSP 竞价。
     */
    fun loadNextSsps(
        context: Context, crackleAdUnitInfo: AdUnitInfo,
        adRequestId: String, listener: CrackleAdListener?,
        adzPrice: Double, triggerListener: Boolean,
        onAdLoadCompleted: () -> Unit,
        retryCount: Int, attemptNum: Int,
        crackleBid: AdRequestInfo,
        skipInhouseBid: Boolean, crackleAdErrors: AdsError,
        loopLimit: Int,
    ) {
        // The filters run in this order. An SSP must be listed in h.backing and not have key "13";
        // it must support app-open or bidding; it must have a floor-price unit at the highest of
        // adzPrice, crackleBid.price and f; and it must not be frequency-capped. For example,
        // adzPrice 1.0, a bid price of 2.5 and f 1.5 check availability at 2.5.
        try {
            val sspsToTry = AdCache.initializedSsps.entries
                .filter {
                    crackleAdUnitInfo.h.backing.contains(
                        it.key
                    ) && it.key != "13"
                }
                .filter {
                    it.value.isAppOpenSupported() || it.value.isBidSupported()
                }
                .filter {
                    crackleAdUnitInfo.isFloorPriceAdUnitAvailable(context, it.value, max(adzPrice, max(crackleBid.price, crackleAdUnitInfo.f)))
                }
                .filter { !FrequencyCaps.isFreqCapped(it.key, crackleAdUnitInfo) }

            // An empty candidate list is retried once, after 200 ms, with retryCount 1. If it is
            // still empty, loadInternal is called with start index 0, loop count 0 and an empty
            // sequence string, so the in-house fallback or the delayed retry decides the outcome.
            if (sspsToTry.isEmpty()) {
                if (retryCount < 1) {
                    TaskExecutor.runBackgroundTaskWithDelay({
                        loadNextSsps(
                            context = context, crackleAdUnitInfo = crackleAdUnitInfo, adRequestId = adRequestId,
                            listener = listener, adzPrice = adzPrice, triggerListener = triggerListener,
                            onAdLoadCompleted = onAdLoadCompleted, retryCount = retryCount + 1, attemptNum = attemptNum,
                            crackleBid = crackleBid, skipInhouseBid = skipInhouseBid,
                            crackleAdErrors = crackleAdErrors, loopLimit = loopLimit
                        )
                    }, 200L)
                } else {
                    loadInternal(
                        context, crackleAdUnitInfo,
                        adRequestId,
                        listener,
                        adzPrice,
                        triggerListener,
                        onAdLoadCompleted,
                        attemptNum,
                        0,
                        0,
                        crackleBid,
                        skipInhouseBid,
                        "",
                        loopLimit, inHouseResponse = null
                    )
                }
                return
            }

            // When t is 1 and bidding is not skipped, every bid-capable candidate goes into one
            // bid request and this call returns. If no candidate supports bidding, the method
            // falls through to the priced path.
            if (crackleAdUnitInfo.t == 1 && !skipInhouseBid) {
                val bidSSPs = sspsToTry.filter {
                    it.value.isBidSupported()
                }.map {
                    it.value
                }.toList()

                if (bidSSPs.isNotEmpty()) {
                    // buildAdSources gets an empty loadId here, while the priced path below passes
                    // adRequestId.
                    val sspsWithPrice = PriceCalculator.buildAdSources(
                        bidSSPs,
                        crackleAdUnitInfo,
                        "",
                        crackleBid,
                        adzPrice
                    )
                    BidRequester.requestBids(
                        context, sspsWithPrice,
                        listOf(AdFormat.AO),
                        crackleAdUnitInfo,
                        triggerListener,
                        AppOpenLoadFailureHandler(
                            context,
                            crackleAdUnitInfo,
                            adRequestId,
                            listener,
                            adzPrice,
                            triggerListener,
                            onAdLoadCompleted,
                            retryCount,
                            attemptNum,
                            crackleBid,
                            loopLimit,
                        ), AppOpenShowAction(
                            context, crackleAdUnitInfo, adRequestId, listener,
                            adzPrice, triggerListener, onAdLoadCompleted,
                            retryCount, attemptNum, crackleAdErrors,
                            loopLimit,
                        )
                    )
                    return
                }
            }

            // When t is 1, bid-capable SSPs are left out of the priced list and from here on
            // appear only in the sequence string. Otherwise every candidate is priced.
            val sspsToTryList = when (crackleAdUnitInfo.t == 1) {
                true -> {
                    sspsToTry.filter { !it.value.isBidSupported() }.map { it.value }
                        .toList()
                }
                false -> {
                    sspsToTry.map { it.value }.toList()
                }
            }

            val sspsWithPrice = PriceCalculator.buildAdSources(
                listOfAdSource = sspsToTryList,
                adUnitInfo = crackleAdUnitInfo,
                loadId = adRequestId,
                inHouseAds = crackleBid,
                adzPrice = adzPrice
            )

            // The sequence string joins names with no separator. When t is 1 it holds the bid SSP
            // name, then the priced SSPs in list order, then the other bid-capable SSPs. Otherwise
            // it holds only the priced SSPs, ordered by AdSourcePriorityComparator. That ordering affects only
            // this string; the loads below follow sspsWithPrice as returned.
            val sspString: String =
                if (crackleAdUnitInfo.t == 1) {
                    val ssps = sspsToTry.filter {
                        it.value.isBidSupported() && it.value.getName() != crackleBid.sspName
                    }.map { it.value }.toList()
                    StringBuilder().apply {
                        append(crackleBid.sspName)
                        sspsWithPrice.forEach { adSource ->
                            append(adSource.ssp.getName())
                        }
                        ssps.forEach { ssp ->
                            append(ssp.getName())
                        }
                    }.toString()
                } else {
                    sspsWithPrice
                        .sortedWith(AdSourcePriorityComparator())
                        .joinToString("") { adSource ->
                            adSource.ssp.getName()
                        }
                }

            // cb counts the priced SSPs plus one for the bid SSP when crackleBid.sspName is set. It
            // travels as maxContime and becomes the parallel limit in loadWithSequence. Example: 3
            // priced SSPs and a bid from a fourth give cb = 4.
            val cb = sspsWithPrice.size.plus(
                if (crackleBid.sspName.isNotEmpty()) 1 else 0
            )

            // An attemptNum at or past the size of the priced list means every priced SSP was
            // dispatched; for example, 3 priced SSPs and attemptNum 3 take this branch. A valid
            // bid whose SSP passed the filters then loads last, with jj set to the list size and
            // the bid price as triggerPrice. Otherwise loadInternal ends the round.
            if (attemptNum >= sspsWithPrice.size) {
                if (crackleBid.isBidValid()) {
                    // The bid SSP is looked up among the filtered candidates, so a bid from an
                    // excluded or frequency-capped SSP is not used here.
                    val bidSsp = sspsToTry.firstOrNull { it.key == crackleBid.sspName }?.value
                    if (bidSsp != null) {
                        CrackleAppOpenAd.loader.loadFromSspAd(
                            bidSsp, context, crackleAdUnitInfo,
                            adRequestId,
                            listener, adzPrice,
                            triggerListener,
                            onAdLoadCompleted,
                            attemptNum,
                            sspsWithPrice.size,
                            cb, crackleBid.price,
                            crackleBid,
                            skipInhouseBid,
                            sspString,
                            loopLimit,
                            inHouseInfo = null
                        )
                        return
                    }
                }
                CrackleAppOpenAd.loader.loadInternal(
                    context, crackleAdUnitInfo, adRequestId, listener, adzPrice, triggerListener,
                    onAdLoadCompleted, attemptNum, sspsWithPrice.size, cb,
                    crackleBid, skipInhouseBid, "",
                    loopLimit, inHouseResponse = null
                )
                return
            }

            // Each call dispatches a window of t SSPs starting at attemptNum. With attemptNum 2
            // and t 3 it tries indexes 2, 3 and 4, and getOrNull skips any index past the end of
            // the list.
            val cv = attemptNum.plus(crackleAdUnitInfo.t)

            for (i in attemptNum until cv) {
                sspsWithPrice.getOrNull(i)?.let {
                    // Each SSP gets its own index as count, the list size as jj, and its
                    // floorPrice as triggerPrice. handleLoadFailure compares count and jj to
                    // decide whether another priced SSP remains.
                    CrackleAppOpenAd.loader.loadFromSspAd(
                        it.ssp, context, crackleAdUnitInfo, adRequestId,
                        listener, adzPrice, triggerListener, onAdLoadCompleted,
                        i, sspsWithPrice.size, cb, it.floorPrice,
                        crackleBid, skipInhouseBid, sspString,
                        loopLimit, inHouseInfo = null
                    )
                }
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(
                errorMessage = throwable.stackTraceToString(),
                type = "CrackleAppOpenAd_static_Function",
                errorCode = "2"
            )
            if (triggerListener) {
                onAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * 当前 SSP 未返回结果时的处理：可用时改用主竞价 SSP，否则继续加载下一个 SSP。
     *
     * @param loadID 本次加载是否已处理过结果的标志。
     * @param sspName 正在处理的 SSP 名称。
     * @param context 用于访问 SSP SDK、设备服务和网络状态的 Android Context。
     * @param adUnitInfo SSP 请求所指向的标准化广告单元。
     * @param loadId 关联本次加载、竞价请求和回调的内部事件 ID。
     * @param listener 监听加载、展示、点击、收益和失败回调的广告事件监听器。
     * @param price 内部价格值。
     * @param triggerListener 触发标志。
     * @param crackleBid 主竞价请求参数。
     * @param skipInhouseBid 是否跳过自定义 SSP 竞价。
     */
    fun handleLoadFailure(
        loadID: AtomicBoolean, sspName: String,
        context: Context,
        adUnitInfo: AdUnitInfo,
        loadId: String, listener: CrackleAdListener?,
        price: Double,
        triggerListener: Boolean,
        actionOnAdLoadCompleted: () -> Unit,
        count: Int, jj: Int, inHouseFail: Int,
        crackleBid: AdRequestInfo,
        skipInhouseBid: Boolean, sspSequenceId: String, loopCount: Int,
        inHouseInfo: InHouseInfo?,
    ) {
        // The body is wrapped in run, so early exits use return@run and still stay inside the try.
        try {
            run {
                // The order of this check matters. If AdReturnedCache already reports a result,
                // the AtomicBoolean is left untouched; otherwise getAndSet claims it, so only the
                // first of the listener and the timeout sharing that flag proceeds.
                val isAdStatusReturned = AdReturnedCache.getIsAdReturned(loadId) || loadID.getAndSet(true)
                if (isAdStatusReturned) {
                    return@run
                }

                var proceedWithLoad = false

                val sspConfig =
                    AdCache.initializedSsps[crackleBid.sspName]

                // When triggerListener is true, a valid bid from a different SSP wins at once: the
                // remaining priced SSPs are skipped and the bid SSP loads next.
                if (triggerListener && crackleBid.isBidValid() && crackleBid.sspName != sspName) {
                    proceedWithLoad = true
                } else {
                    // count < jj - 1 means a priced SSP remains after this one. With jj 3, count 1
                    // moves on to index 2, while count 2 is the last and falls to the bid check.
                    // The next round gets crackleBid after clearBidForSsp(sspName), a fresh
                    // retryCount of 0 and AdErrors.internalError.
                    if (count < jj - 1) {
                        loadNextSsps(
                            context = context, crackleAdUnitInfo = adUnitInfo, adRequestId = loadId,
                            listener = listener, adzPrice = price, triggerListener = triggerListener,
                            onAdLoadCompleted = actionOnAdLoadCompleted, retryCount = 0, attemptNum = count + 1,
                            crackleBid = crackleBid.clearBidForSsp(sspName),
                            skipInhouseBid = skipInhouseBid, crackleAdErrors = AdErrors.internalError,
                            loopLimit = loopCount
                        )
                        return@run
                    } else {
                        // On the last priced SSP, a valid bid from a different SSP still gets its
                        // turn. A bid from the failing SSP itself is never chosen here.
                        if (
                            crackleBid.isBidValid() &&
                            crackleBid.sspName != sspName
                        ) {
                            proceedWithLoad = true
                        }
                    }
                }

                // sspConfig is looked up with crackleBid.sspName as the map key; if it is absent,
                // nothing further is loaded from here.
                if (
                    proceedWithLoad &&
                    sspConfig != null
                ) {
                    // The bid SSP loads at the bid's price with the same count and jj. If it fails
                    // in turn, its name equals crackleBid.sspName, so this method does not choose
                    // it again.
                    CrackleAppOpenAd.loader.loadFromSspAd(
                        ssp = sspConfig,
                        context = context, crackleAdUnitInfo = adUnitInfo, loadId = loadId,
                        listener = listener, adzPrice = price, triggerListener = triggerListener,
                        actionOnAdLoadCompleted = actionOnAdLoadCompleted, count = count, jj = jj,
                        maxContime = inHouseFail, triggerPrice = crackleBid.price,
                        crackleAdRequest = crackleBid, skipInhouseBid = skipInhouseBid, sspSequenceId = sspSequenceId,
                        loopLimit = loopCount, inHouseInfo = inHouseInfo
                    )
                }
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                errorMessage = t.stackTraceToString(),
                type = "CrackleAppOpenAd_static_Function",
                errorCode = "5"
            )
            if (triggerListener) {
                actionOnAdLoadCompleted.invoke()
            }
        }
    }

    /**
     * 在延迟重试窗口后重新加载开屏广告。
     *
     * @param context 用于访问 SSP、网络状态和存储的 Android Context。
     * @param adUnitInfo 标准化广告单元模型，包含 SSP 顺序、竞价设置和频率上限。
     * @param adRequestId 关联本次加载、竞价请求和回调的内部事件 ID。
     * @param listener 监听加载、展示、点击、收益和失败回调的广告事件监听器。
     * @param adzPrice 用于 bid 加载的初始广告价格。
     * @param attemptNum 当前重试次数，重新加载时加一。
     */
    fun delayedLoad(
        context: Context, adUnitInfo: AdUnitInfo, adRequestId: String,
        listener: CrackleAdListener?, adzPrice: Double, attemptNum: Int,
    ) {
        // Reuses adRequestId and leaves triggerListener and onAdLoadCompleted at their defaults,
        // so the reload runs with triggerListener false and an empty completion callback.
        CrackleAppOpenAd.loader.load(
            context = context, adUnitInfo = adUnitInfo, adRequestId = adRequestId,
            listener = listener, adzPrice = adzPrice,
            attemptNum = attemptNum + 1
        )
    }

    /**
     * 超时后若本次加载仍未返回结果，则进入收尾加载。
     *
     * @param adRequestId 关联本次加载、竞价请求和回调的内部事件 ID。
     * @param isAdStatusReturned 本次加载是否已处理过结果的标志。
     * @param context 用于访问 SSP、网络状态和存储的 Android Context。
     * @param adUnitInfo 标准化广告单元模型，包含 SSP 顺序、竞价设置和频率上限。
     * @param listener 监听加载、展示、点击、收益和失败回调的广告事件监听器。
     * @param adzPrice 用于 bid 加载的初始广告价格。
     * @param onAdLoadCompleted 加载结束后的内部完成回调。
     * @param crackleBid 主竞价请求参数。
     * @param skipInhouseBid 是否跳过自定义 SSP 竞价。
     */
    fun loadIfNotReturned(
        adRequestId: String, isAdStatusReturned: AtomicBoolean, context: Context,
        adUnitInfo: AdUnitInfo, listener: CrackleAdListener?, adzPrice: Double,
        triggerListener: Boolean,
        onAdLoadCompleted: () -> Unit,
        attemptNum: Int, startIndex: Int, loopLimit: Int,
        crackleBid: AdRequestInfo,
        skipInhouseBid: Boolean,
        sspSequenceId: String,
        loopCount: Int,
        inHouseInfo: InHouseInfo?,
    ) {
        // Both checks must pass: no result may be recorded for adRequestId, and this call must win
        // the AtomicBoolean it shares with the SSP listener.
        if (!AdReturnedCache.getIsAdReturned(adRequestId)) {
            if (!isAdStatusReturned.getAndSet(true)) {
                // Names cross again: the incoming loopLimit goes into loopCount and loopCount into
                // loopLimit.
                CrackleAppOpenAd.loader.loadInternal(
                    context = context, crackleAdUnitInfo = adUnitInfo, adRequestId = adRequestId,
                    listener = listener, adzPrice = adzPrice, triggerListener = triggerListener,
                    onAdLoadCompleted = onAdLoadCompleted, attemptNum = attemptNum, startIndex = startIndex,
                    loopCount = loopLimit, crackleBid = crackleBid,
                    skipInhouseAds = skipInhouseBid, payloadData = sspSequenceId,
                    loopLimit = loopCount, inHouseResponse = inHouseInfo
                )
            }
        }
    }

    /**
     * 超时后交给失败处理流程。
     *
     * @param loadID 本次加载是否已处理过结果的标志。
     * @param sspName 正在处理的 SSP 名称。
     * @param context 用于访问 SSP SDK、设备服务和网络状态的 Android Context。
     * @param adUnitInfo SSP 请求所指向的标准化广告单元。
     * @param loadId 关联本次加载、竞价请求和回调的内部事件 ID。
     * @param listener 监听加载、展示、点击、收益和失败回调的广告事件监听器。
     * @param price 内部价格值。
     * @param triggerListener 触发标志。
     * @param crackleBid 主竞价请求参数。
     * @param skipInhouseBid 是否跳过自定义 SSP 竞价。
     */
    fun runDelayedLoad(
        loadID: AtomicBoolean, sspName: String, context: Context, adUnitInfo: AdUnitInfo,
        loadId: String, listener: CrackleAdListener?, price: Double,
        triggerListener: Boolean, onAdLoadCompleted: () -> Unit,
        count: Int, jj: Int, maxLtoAllowed: Int,
        crackleBid: AdRequestInfo, skipInhouseBid: Boolean,
        sspSequenceId: String, loopCount: Int, sspCustData: InHouseInfo?,
    ) {
        // Passes maxLtoAllowed on as inHouseFail and sspCustData as inHouseInfo. The shared
        // AtomicBoolean is passed unchanged, so the getAndSet in handleLoadFailure decides between
        // the timeout and the listener.
        CrackleAppOpenAd.loader.handleLoadFailure(
            loadID = loadID, sspName = sspName, context = context, adUnitInfo = adUnitInfo,
            loadId = loadId, listener = listener, price = price, triggerListener = triggerListener,
            actionOnAdLoadCompleted = onAdLoadCompleted, count = count, jj = jj, inHouseFail = maxLtoAllowed,
            crackleBid = crackleBid, skipInhouseBid = skipInhouseBid, sspSequenceId = sspSequenceId,
            loopCount = loopCount, inHouseInfo = sspCustData
        )
    }

    /**
     * 创建 SSP 加载监听器；需要时安排超时检查，超时未返回则进入失败处理或收尾加载。
     *
     * @param sspName 正在处理的 SSP 名称。
     * @param context 用于访问 SSP、网络状态和存储的 Android Context。
     * @param adUnitInfo 标准化广告单元模型，包含 SSP 顺序、竞价设置和频率上限。
     * @param adRequestId 关联本次加载、竞价请求和回调的内部事件 ID。
     * @param listener 监听加载、展示、点击、收益和失败回调的广告事件监听器。
     * @param triggerListener 为 false 时不安排超时检查。
     * @param onAdLoadCompleted 加载结束后的内部完成回调。
     * @param crackleBid 主竞价请求参数。
     * @param skipInhouseBid 是否跳过自定义 SSP 竞价。
     * @param sspCallStartTime SSP 调用开始时间。
     * @param inHouseInfo 自有广告数据，非 null 时不安排超时检查。
     * @param enableDelayedCheck 是否允许安排超时检查。
     */
    internal fun scheduleLoad(
        sspName: String, context: Context, adUnitInfo: AdUnitInfo,
        adRequestId: String, listener: CrackleAdListener?, price: Double,
        triggerListener: Boolean, onAdLoadCompleted: () -> Unit,
        attemptNum: Int, startIndex: Int, maxContime: Int,
        crackleBid: AdRequestInfo, skipInhouseBid: Boolean,
        sspSequenceId: String, loopCount: Int,
        sspCallStartTime: Long, inHouseInfo: InHouseInfo?, enableDelayedCheck: Boolean,
    ): AppOpenAdListener {
        // One flag per SSP call, shared by the returned listener and by any timeout task scheduled
        // below.
        val isAdStatusReturned = AtomicBoolean(false)

        // No timeout is armed when triggerListener is false, aq is 0, in-house data is present, or
        // enableDelayedCheck is false; both callers in this class pass true for the last. aq also
        // serves as the delay for the task.
        if (triggerListener) {
            try {
                if (
                    adUnitInfo.aq != 0L &&
                    inHouseInfo == null &&
                    enableDelayedCheck
                ) {
                    // When t is 1, the timeout treats the SSP as failed and goes to
                    // handleLoadFailure. Otherwise only the call with attemptNum 0 arms a timeout,
                    // and that timeout ends the round through loadInternal if nothing has
                    // returned.
                    if (adUnitInfo.t == 1) {
                        TaskExecutor.runBackgroundTaskWithDelay(
                            {
                                runDelayedLoad(
                                    loadID = isAdStatusReturned, sspName = sspName, context = context,
                                    adUnitInfo = adUnitInfo, loadId = adRequestId, listener = listener,
                                    price = price, triggerListener = triggerListener,
                                    onAdLoadCompleted = onAdLoadCompleted, count = attemptNum,
                                    jj = startIndex, maxLtoAllowed = maxContime,
                                    crackleBid = crackleBid, skipInhouseBid = skipInhouseBid,
                                    sspSequenceId = sspSequenceId, loopCount = loopCount,
                                    sspCustData = inHouseInfo
                                )
                            },
                            adUnitInfo.aq
                        )
                    } else if (attemptNum == 0) {
                        TaskExecutor.runBackgroundTaskWithDelay(
                            {
                                loadIfNotReturned(
                                    adRequestId = adRequestId,
                                    isAdStatusReturned = isAdStatusReturned,
                                    context = context,
                                    adUnitInfo = adUnitInfo,
                                    listener = listener,
                                    adzPrice = price,
                                    triggerListener = triggerListener,
                                    onAdLoadCompleted = onAdLoadCompleted,
                                    attemptNum = attemptNum,
                                    startIndex = startIndex,
                                    loopLimit = maxContime,
                                    crackleBid = crackleBid,
                                    skipInhouseBid = skipInhouseBid,
                                    sspSequenceId = sspSequenceId,
                                    loopCount = loopCount,
                                    inHouseInfo = inHouseInfo
                                )
                            },
                            adUnitInfo.aq
                        )
                    }
                }
            } catch (t: Throwable) {
                // A scheduling error calls onAdLoadCompleted without checking triggerListener,
                // since this block runs only when triggerListener is true. The listener is still
                // built and returned afterwards.
                ErrorReporter.reportError(
                    errorMessage = t.stackTraceToString(),
                    type = "CrackleAppOpenAd_static_Function",
                    errorCode = "4"
                )
                onAdLoadCompleted.invoke()
            }
        }

        // The listener receives the shared AtomicBoolean together with sspCallStartTime and the
        // full request state.
        return AppOpenAdListener(
            adRequestId,
            crackleBid,
            sspName,
            triggerListener,
            onAdLoadCompleted,
            isAdStatusReturned,
            adUnitInfo,
            sspCallStartTime,
            context,
            listener,
            price,
            attemptNum,
            startIndex,
            maxContime,
            skipInhouseBid,
            sspSequenceId,
            loopCount,
            inHouseInfo
        )
    }
}
