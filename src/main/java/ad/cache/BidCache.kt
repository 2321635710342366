package ad.cache

import tech.jalvalor.core_sdk.core.Bid

/**
 * Queues the bid only if it is cacheable and comes from a different SSP. Failures are logged and
 * not rethrown.
 */
internal fun Bid.addBidToCache(sspName : String) {
    try {
        if (this.sspName != sspName && cacheable) pendingBids.add(this)
    } catch (e: Throwable) {
        addErrorLogs(e.stackTraceToString(), "ADD_BID_TO_CACHE_EXCEPTION")
    }
}

/**
 * A bid with an empty SSP name is never valid, whatever its expiry.
 */
internal fun Bid.isBidValid(): Boolean =
    sspName.isNotEmpty() && expiresAt > System.currentTimeMillis()

/**
 * A bid from the given SSP becomes a default Bid(). Other bids are returned unchanged.
 */
internal fun Bid.clearBidForSsp(sspName: String): Bid =
    if (this.sspName == sspName) Bid() else this
