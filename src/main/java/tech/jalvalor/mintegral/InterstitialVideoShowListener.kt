/*
 * Forwards show-time events of an interstitial handler to a CrackleAdListener and ignores the load
 * callbacks. A show runs the impression callback and then onAdDisplayed, and clicks pass straight
 * through. A show failure is also reported through ReportSender, tagged with the failure message.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS12
import app.reward.ReportSender
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

/**
 * Show-time listener of a ZZS12 interstitial. Close and show failure free the interstitial guard
 * and clear the handler's cache before the caller is told.
 */
internal class InterstitialVideoShowListener(
    private val impressionCallback: () -> Unit,
    private val listener: CrackleAdListener,
    private val handler: MBNewInterstitialHandler,
    private val ssp: ZZS12
) : NewInterstitialListener {
    /**
     * Load callbacks do nothing in this listener.
     */
    override fun onResourceLoadSuccess(mbridgeIds: MBridgeIds?) {}
    override fun onResourceLoadFail(mbridgeIds: MBridgeIds?, message: String?) {}
    override fun onLoadCampaignSuccess(mbridgeIds: MBridgeIds?) {}

    override fun onAdShow(mbridgeIds: MBridgeIds?) {
        // The impression callback runs before the caller hears onAdDisplayed.
        impressionCallback()
        listener.onAdDisplayed()
    }

    override fun onAdClose(mbridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
        ZZS12.isInterstitialAdCalled.set(false)
        handler.clearVideoCache()
        listener.onAdDismissed()
    }

    override fun onShowFail(mbridgeIds: MBridgeIds?, message: String?) {
        ZZS12.isInterstitialAdCalled.set(false)
        handler.clearVideoCache()
        // A null message becomes an empty string in the error, and the caller is told before the
        // report is sent.
        listener.onAdFailedToShow(AdsError(0, message ?: ""))
        val query = ReportSender.append(ssp, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
        // A null message shows up in this tag as the text "null", since string templates render
        // null that way.
        ReportSender.send(ssp, query, "&av=1.2.4.0", MediationManager, "onShowFailIntInInt?$message")
    }

    override fun onAdClicked(mbridgeIds: MBridgeIds?) {
        listener.onAdClicked()
    }

    /**
     * End-card and video-completion events are not forwarded.
     */
    override fun onEndcardShow(mbridgeIds: MBridgeIds?) {}
    override fun onVideoComplete(mbridgeIds: MBridgeIds?) {}
    // Only onAdClose reports dismissal for this format.
    override fun onAdCloseWithNIReward(mbridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {}
}
