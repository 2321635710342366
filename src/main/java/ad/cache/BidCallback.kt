/*
 * Adapts InAppBidListener events to BidRequester.notifyIfAllResponded, adding each loaded bid to
 * the shared list or lowering the shared pending count on failure.
 */
package ad.cache

import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.InAppBidListener

internal class BidCallback(
    private val bids: MutableList<AdRequestInfo>,
    private val pendingCount: Ref.IntRef,
    private val onFailure: (AdsError) -> Unit,
    private val onSuccess: (AdRequestInfo) -> Unit
) : InAppBidListener {
    override fun onBidLoaded(crackleInAppBid: AdRequestInfo) {
        // A loaded bid leaves pendingCount unchanged; internalError is the failure value passed on
        // this path.
        bids.add(crackleInAppBid)
        BidRequester.notifyIfAllResponded(pendingCount, onFailure, bids, onSuccess, AdErrors.internalError)
    }

    override fun onBidFailed(adsError: AdsError) {
        // The count is lowered before notifying, so the check sees this failure as already
        // answered.
        pendingCount.element--
        BidRequester.notifyIfAllResponded(pendingCount, onFailure, bids, onSuccess, adsError)
    }
}
