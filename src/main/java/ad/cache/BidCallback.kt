package ad.cache

import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.InAppBidListener

private class BidCallback(
    private val bids: MutableList<AdRequestInfo>,
    private val pendingCount: Ref.IntRef,
    private val onSuccess: (List<AdRequestInfo>) -> Unit,
    private val onFailure: (AdsError) -> Unit
) : InAppBidListener {
    override fun onBidLoaded(crackleInAppBid: AdRequestInfo) {
        bids.add(crackleInAppBid)
        // Unlike onBidFailed, this path leaves pendingCount unchanged; internalError is passed as
        // the error for a failure outcome.
        notifyIfAllResponded(pendingCount, onSuccess, bids, onFailure, AdErrors.internalError)
    }

    override fun onBidFailed(adsError: AdsError) {
        pendingCount.element--
        notifyIfAllResponded(pendingCount, onSuccess, bids, onFailure, adsError)
    }
}
