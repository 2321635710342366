/*
 * Sends each bid response to the banner: a banner that already has an ad loaded refreshes it, and
 * any other banner renders it.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse

internal class BidResponseHandler(
    private val banner: CrackleRtbBannerView,
) : (BidResponse) -> Unit {

    override fun invoke(response: BidResponse) {
        if (banner.isAdLoaded.get()) {
            banner.refreshAd(response)
        } else {
            banner.renderAd(response)
        }
    }
}
