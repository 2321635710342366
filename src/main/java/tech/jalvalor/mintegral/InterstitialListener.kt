/*
 * Adapts callbacks from the MBridge new-interstitial SDK to a CrackleAdListener. Load-stage
 * callbacks are left empty, so only show, click, close and show-failure reach the listener. Both
 * show failure and close clear the shared ZZS5.isInterstitialAdCalled flag and the handler's video
 * cache, and show failure also sends a report through ReportSender.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import app.reward.ReportSender
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class InterstitialListener(
    private val showCallback: () -> Unit,
    private val listener: CrackleAdListener,
    private val handler: Any?,
    private val adManager: ZZS5
): NewInterstitialListener {
    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {

    }

    override fun onResourceLoadSuccess(ids: MBridgeIds?) {

    }

    override fun onResourceLoadFail(ids: MBridgeIds?, message: String?) {

    }

    override fun onAdShow(ids: MBridgeIds?) {
        // showCallback runs before the listener hears of the display.
        showCallback.invoke()
        listener.onAdDisplayed()
    }

    override fun onShowFail(ids: MBridgeIds?, message: String?) {
        // handler must be an MBBidNewInterstitialHandler when this fires, since both this method
        // and onAdClose cast it. A null message becomes an empty string in the AdsError but is
        // written as "null" in the report text.
        ZZS5.isInterstitialAdCalled.set(false)
        (handler as MBBidNewInterstitialHandler).clearVideoCache()
        listener.onAdFailedToShow(AdsError(0, message ?: ""))
        // Report the show failure
        val report = "onShowFailIntInInt?$message"
        // The query starts as "ssp=s", ReportSender.append adds the core version part, and send
        // adds the app version and the report text.
        val builder = StringBuilder("ssp=s")
        val query = ReportSender.append(adManager, builder, "&core=1.2.4&sv=")
        ReportSender.send(adManager, query, "&av=1.2.4.0", MediationManager, report)
    }

    override fun onVideoComplete(ids: MBridgeIds?) {

    }

    override fun onEndcardShow(ids: MBridgeIds?) {

    }

    override fun onAdClicked(ids: MBridgeIds?) {
        listener.onAdClicked()
    }

    override fun onAdClose(
        ids: MBridgeIds?,
        rewardInfo: RewardInfo?
    ) {
        // This is the same cleanup as onShowFail, but no report is sent on a normal close.
        ZZS5.isInterstitialAdCalled.set(false)
        (handler as MBBidNewInterstitialHandler).clearVideoCache()
        listener.onAdDismissed()
    }

    override fun onAdCloseWithNIReward(
        ids: MBridgeIds?,
        rewardInfo: RewardInfo?
    ) {

    }
}
