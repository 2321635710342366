package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS12
import app.reward.ReportSender
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import com.mbridge.msdk.out.MBRewardVideoHandler

/**
 * Show-time listener of a ZZS12 rewarded video (and of a rewarded-interstitial one, with its own show-fail tag). Load events are dropped; close and show failure free
 * the rewarded guard and clear the handler's cache before the caller is told.
 */
internal class RewardedVideoListener(
    private val listener: CrackleAdListener,
    private val handler: MBRewardVideoHandler,
    private val impressionCallback: () -> Unit,
    private val ssp: ZZS12,
    private val showFailTag: String = "onShowFailRwdInRwd"
) : CrackleAdListener {
    override fun onAdLoaded(ecpm: Double) {}

    override fun onAdFailedToLoad(adsError: AdsError) {}

    override fun onAdDisplayed() {
        impressionCallback()
        listener.onAdDisplayed()
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        ZZS12.isRewardedAdCalled.set(false)
        handler.clearVideoCache()
        listener.onAdFailedToShow(adsError)
        val query = ReportSender.append(ssp, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
        ReportSender.send(ssp, query, "&av=1.2.4.0", MediationManager, "$showFailTag?${adsError.message}")
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissed() {
        ZZS12.isRewardedAdCalled.set(false)
        handler.clearVideoCache()
        listener.onAdDismissed()
    }
}
