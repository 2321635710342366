/*
 * Wraps another CrackleAdListener for a rewarded ad backed by an MBBidRewardVideoHandler. It
 * forwards display, click and dismissal and ignores both load callbacks. Show failure and
 * dismissal both clear ZZS5.isRewardedAdCalled and the handler's video cache, and show failure
 * also sends a report that includes the error message.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import app.reward.ReportSender
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class RewardedListener(
    private val listener: CrackleAdListener,
    private val handler: Any?,
    private val showCallback: () -> Unit,
    private val adManager: ZZS5,
): CrackleAdListener {
    override fun onAdLoaded(ecpm: Double) {

    }

    override fun onAdFailedToLoad(adsError: AdsError) {

    }

    override fun onAdDisplayed() {
        // showCallback runs before the wrapped listener's display callback.
        showCallback.invoke()
        listener.onAdDisplayed()
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        // The cast requires handler to be an MBBidRewardVideoHandler; onAdDismissed relies on the
        // same rule.
        ZZS5.isRewardedAdCalled.set(false)
        (handler as MBBidRewardVideoHandler).clearVideoCache()
        listener.onAdFailedToShow(adsError)
        // Report the show failure
        val report = "onShowFailRwdInRwd?${adsError.message}"
        val builder = StringBuilder("ssp=s")
        val query = ReportSender.append(adManager, builder, "&core=1.2.4&sv=")
        ReportSender.send(adManager, query, "&av=1.2.4.0", MediationManager, report)
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdDismissed() {
        ZZS5.isRewardedAdCalled.set(false)
        (handler as MBBidRewardVideoHandler).clearVideoCache()
        listener.onAdDismissed()
    }
}
