/*
 * A bid-response callback that ignores its argument and does nothing.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse

object NoopBidResponseHandler : (BidResponse) -> Unit {
    override fun invoke(p1: BidResponse) = Unit
}
