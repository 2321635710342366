package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS12
import android.app.Activity
import android.widget.RelativeLayout
import app.reward.ReportSender
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Show listener of a ZZS12 splash handler drawn into adContainer. Failure and dismissal clear the
 * container, free the app-open guard, destroy the handler and finish the host activity, if one was
 * given. A dismissal grants the reward when a reward listener was given. failTag heads the report
 * of a show failure and tells the show paths apart.
 */
class AppOpenRewardShowListener(
    private val impressionCallback: () -> Unit,
    private val adListener: CrackleAdListener,
    private val adContainer: RelativeLayout,
    private val mintegralSsp: ZZS12,
    private val mbSplashHandler: MBSplashHandler,
    private val activity: Activity?,
    private val rewardListener: CrackleUserRewardListener?,
    private val failTag: String = "onShowFailAOInRwdInt"
) : MBSplashShowListener {
    override fun onShowSuccessed(p0: MBridgeIds?) {
        impressionCallback()
        adListener.onAdDisplayed()
    }

    override fun onShowFailed(p0: MBridgeIds?, p1: String?) {
        adContainer.removeAllViews()
        ZZS12.isAppOpenAdCalled.set(false)
        adListener.onAdFailedToShow(AdsError(0, p1 ?: ""))
        val query = ReportSender.append(mintegralSsp, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
        ReportSender.send(mintegralSsp, query, "&av=1.2.4.0", MediationManager, "$failTag?$p1")
        mbSplashHandler.onDestroy()
        activity?.finish()
    }

    override fun onDismiss(p0: MBridgeIds?, p1: Int) {
        adContainer.removeAllViews()
        ZZS12.isAppOpenAdCalled.set(false)
        adListener.onAdDismissed()
        rewardListener?.onUserRewarded(CrackleReward())
        mbSplashHandler.onDestroy()
        activity?.finish()
    }

    override fun onAdTick(p0: MBridgeIds?, p1: Long) {}

    override fun onAdClicked(p0: MBridgeIds?) {
        adListener.onAdClicked()
    }

    override fun onZoomOutPlayStart(p0: MBridgeIds?) {}

    override fun onZoomOutPlayFinish(p0: MBridgeIds?) {}
}
