package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Error callback of the banner bid round: the waterfall step runs again with the bid marked as
 * requested and the bid's error passed on.
 */
class BannerBidsLoadedAction(
    val context: Context,
    val adFormats: List<AdFormat>,
    val adUnitInfo: AdUnitInfo,
    val adRequestId: String,
    val listener: CrackleAdViewAdListener?,
    val bidPrice: Double,
    val isBiddingCall: Boolean,
    val onAdLoadCompleted: () -> Unit,
    val attempt: Int,
    val position: Int,
    val crackleInAppBid: AdRequestInfo,
    val retryCount: Int
) : (AdsError) -> Unit {
    override fun invoke(adsError: AdsError) {
        CrackleAdLoader.adRequestHelper.loadBannerSsps(
            context, adFormats, adUnitInfo, adRequestId, listener, bidPrice, isBiddingCall,
            onAdLoadCompleted, attempt, position, crackleInAppBid, true, adsError, retryCount
        )
    }
}
