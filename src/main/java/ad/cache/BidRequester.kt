/*
 * Runs one bid auction for an ad unit across a list of ad sources and passes the highest-priced
 * bid to a success callback, or an error when no bid can be expected. A shared counter holds how
 * many responses are still expected, and the collected bids are checked against it after each
 * response. Cacheable losing bids are kept in a shared queue, and a valid cached bid from a
 * requested source takes the place of a new network request for that source. Failures inside the
 * auction reach the error callback at most once.
 */
package ad.cache

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlin.math.max
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo

object BidRequester {
    /**
     * Losing bids shared across auctions; requestBids first drops expired entries, then takes out
     * the best matching one so it is served only once.
     */
    val pendingBids: java.util.concurrent.ConcurrentLinkedQueue<AdRequestInfo> = java.util.concurrent.ConcurrentLinkedQueue()

    /**
     * Does nothing until the collected bids equal the expected count; e.g. counter 3 with two bids
     * waits, and the third bid triggers the result.
     */
    fun notifyIfAllResponded(
        counter: Ref.IntRef,
        errorFunc: (AdsError) -> Unit,
        successList: MutableList<AdRequestInfo>,
        successFunc: (AdRequestInfo) -> Unit,
        error: AdsError
    ) {
        // Zero expected responses means no source can answer, so the error is passed on.
        if (counter.element == 0) {
            errorFunc.invoke(error)
        } else if (successList.size == counter.element) {
            // Sorting in place puts the top price first; e.g. prices 1.2, 3.0 and 0.8 give 3.0 as
            // the winner, with 1.2 and 0.8 cached if cacheable.
            successList.sortByDescending { it.price }
            // Losing bids that may be reused are kept for later requests
            if (successList.size > 1) {
                pendingBids.addAll(
                    successList.subList(1, successList.size).filter { it.cacheable })
            }
            successFunc.invoke(successList[0])
        }
    }

    fun requestBids(
        context: Context,
        inAppAdSourceList: List<AdSource>,
        adFormats: List<AdFormat>,
        adUnitInfo: AdUnitInfo,
        isAppOpen: Boolean,
        errorFunc: (AdsError) -> Unit,
        func: (AdRequestInfo) -> Unit
    ) {
        // Set once a callback has been called, so that an error thrown by it calls no second one.
        var answered = false
        // These wrappers set answered before calling through, so the catch block can tell whether
        // a callback already ran.
        val onError: (AdsError) -> Unit = { answered = true; errorFunc(it) }
        val onBid: (AdRequestInfo) -> Unit = { answered = true; func(it) }
        try {
            val bidList = ArrayList<AdRequestInfo>()
            val counter = Ref.IntRef()
            // One expected response per source to start with; add-on units and skipped sources
            // adjust this below.
            counter.element = inAppAdSourceList.size
            // Expired bids are removed before matching so none is reused.
            pendingBids.removeAll { !it.isBidValid() }
            // Cached bids of this ad unit that come from one of the requested SSPs
            val cacheMatches = ArrayList<AdRequestInfo>()
            for (bid in pendingBids) {
                if (bid.adUnitId == adUnitInfo.b &&
                    inAppAdSourceList.isNotEmpty() &&
                    inAppAdSourceList.any { adapter -> adapter.ssp.getName() == bid.sspName }
                ) {
                    cacheMatches.add(bid)
                }
            }
            val bestMatch = cacheMatches.maxByOrNull { it.price }
            val cachedBid =
                if (bestMatch != null) {
                    pendingBids.remove(bestMatch)
                    bestMatch
                } else {
                    // Placeholder when nothing matches; isBidValid is checked on it below before
                    // it is used.
                    AdRequestInfo()
                }
            inAppAdSourceList.forEach { adapter ->
                val adUnits =
                    adUnitInfo.q.backing
                        .firstOrNull { it.id == adapter.ssp.getName() }
                        ?.adRequestParams
                        .orEmpty()
                // The SSP's own unit is used only for formats it supports; otherwise one is selected
                val useAdFormat =
                    !(adUnits.isNotEmpty() && SdkPreferences.rewardedTypes.contains(adFormats[0]))
                // useAdFormat is false only when the SSP has configured units and the first
                // requested format is in rewardedTypes; then those units are sent with AdFormat.N
                // instead of a floor-price unit.
                val adUnitId =
                    if (useAdFormat) {
                        adUnitInfo.getFloorPriceAdUnit(context,
                            adapter.ssp,
                            adapter.ssp.getName(),
                            adapter.floorPrice
                        )
                    } else {
                        adUnits
                    }
                // The cached bid counts as this source's response, so no request is made and the
                // completion check runs at once.
                if (cachedBid.isBidValid() && adapter.ssp.getName() == cachedBid.sspName) {
                    bidList.add(cachedBid)
                    notifyIfAllResponded(
                        counter,
                        onError,
                        bidList,
                        onBid,
                        AdErrors.internalError
                    )
                } else if (adUnitId.isNotEmpty()) {
                    // A new bid must beat both the source floor and the cached price; e.g. floor
                    // 0.5 and cached 1.2 give 1.2.
                    val maxPrice = max(adapter.floorPrice, cachedBid.price)
                    val adapterAdUnits =
                        adUnitInfo.getAddOnAdUnits(context, adapter.ssp, maxPrice)
                    // Each add-on unit adds one more expected response.
                    counter.element += adapterAdUnits.size
                    adapter.ssp.getBid(
                        context,
                        adUnitId,
                        if (useAdFormat) adFormats[0] else AdFormat.N,
                        maxPrice,
                        adapterAdUnits,
                        AdCacheLookup.isNormalBannerCall(adapter.ssp.getName(), adUnitInfo),
                        adUnitInfo.b,
                        BidCallback(
                            bidList,
                            counter,
                            onError,
                            onBid
                        )
                    )
                    FrequencyCaps.recordLoad(adapter.ssp.getName(), adUnitInfo)
                    AdStats.recordSspRequest(
                        adUnitInfo.b,
                        adapter.ssp.getName(),
                        isAppOpen
                    )
                } else {
                    // A source with no unit id will never answer, so it is taken off the count; if
                    // it was the last one pending, the result or error fires here.
                    counter.element--
                    notifyIfAllResponded(
                        counter,
                        onError,
                        bidList,
                        onBid,
                        AdErrors.internalError
                    )
                }
            }
        } catch (ex: Throwable) {
            // Errors are reported and passed to the error callback when no callback was called yet.
            ErrorReporter.reportError(ex.stackTraceToString(), "MAX_BID_EXCEPTION")
            if (!answered) errorFunc.invoke(AdErrors.internalError)
        }
    }
}
