/*
 * Bridges the splash SDK's show callbacks to a CrackleAdListener and tears down the hosting
 * activity. A successful show runs showCallback and then reports display, and clicks pass straight
 * through. Both failure and dismissal clear the container's views, reset the shared
 * ZZS5.isAppOpenAdCalled flag, destroy the splash handler and finish the activity, so an instance
 * serves one show. Failure also sends a report.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import android.app.Activity
import android.widget.RelativeLayout
import app.reward.ReportSender
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class SplashActivityShowListener(
    private val showCallback: () -> Unit,
    private val listener: CrackleAdListener,
    private val layout: RelativeLayout,
    private val adManager: ZZS5,
    private val handler: MBSplashHandler,
    private val activity: Activity
): MBSplashShowListener {
    override fun onAdTick(ids: MBridgeIds?, time: Long) {

    }

    override fun onShowSuccessed(ids: MBridgeIds?) {
        showCallback.invoke()
        listener.onAdDisplayed()
    }

    override fun onShowFailed(
        ids: MBridgeIds?,
        message: String?
    ) {
        layout.removeAllViews()
        ZZS5.isAppOpenAdCalled.set(false)
        // A null message becomes an empty string here, and the error code is always 0.
        listener.onAdFailedToShow(AdsError(0, message ?: ""))
        // Report the show failure
        val report = "onShowFailAOInInt?$message"
        val builder = StringBuilder("ssp=s")
        val query = ReportSender.append(adManager, builder, "&core=1.2.4&sv=")
        ReportSender.send(adManager, query, "&av=1.2.4.0", MediationManager, report)
        // The handler is destroyed only after the report is sent, and the activity is finished
        // last.
        handler.onDestroy()
        activity.finish()
    }

    override fun onAdClicked(ids: MBridgeIds?) {
        listener.onAdClicked()
    }

    override fun onDismiss(ids: MBridgeIds?, type: Int) {
        layout.removeAllViews()
        ZZS5.isAppOpenAdCalled.set(false)
        listener.onAdDismissed()
        handler.onDestroy()
        activity.finish()
    }

    override fun onZoomOutPlayStart(ids: MBridgeIds?) {

    }

    override fun onZoomOutPlayFinish(ids: MBridgeIds?) {

    }
}
