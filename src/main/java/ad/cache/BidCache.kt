package ad.cache

import tech.jalvalor.core_sdk.core.AdRequestInfo

/**
 * Queues the bid only if it is cacheable and comes from a different SSP. Failures are logged and
 * not rethrown.
 */
internal fun AdRequestInfo.addBidToCache(sspName : String) {
    try {
        if (this.sspName != sspName && cacheable) BidRequester.pendingBids.add(this)
    } catch (e: Throwable) {
        ErrorReporter.reportError(e.stackTraceToString(), "ADD_BID_TO_CACHE_EXCEPTION")
    }
}

/**
 * A bid with an empty SSP name is never valid, whatever its expiry.
 */
internal fun AdRequestInfo.isBidValid(): Boolean =
    sspName.isNotEmpty() && expiresAt > System.currentTimeMillis()

/**
 * A bid from the given SSP becomes a default AdRequestInfo(). Other bids are returned unchanged.
 */
internal fun AdRequestInfo.clearBidForSsp(sspName: String): AdRequestInfo =
    if (this.sspName == sspName) AdRequestInfo() else this
