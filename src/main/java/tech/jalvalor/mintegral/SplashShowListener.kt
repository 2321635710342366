/*
 * Forwards splash show events to the listener and cleans up on failure or dismissal. Both end
 * states empty the layout, clear ZZS5.isAppOpenAdCalled and destroy the handler.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import app.reward.ReportSender

internal class SplashShowListener(
    private val impressionCallback: () -> Unit,
    private val listener: CrackleAdListener,
    private val layout: RelativeLayout,
    private val splashHandler: MBSplashHandler,
    private val adapter: ZZS5
) : MBSplashShowListener {
    override fun onShowSuccessed(p0: MBridgeIds?) {
        // The impression callback runs before onAdDisplayed.
        impressionCallback.invoke()
        listener.onAdDisplayed()
    }

    override fun onShowFailed(p0: MBridgeIds?, p1: String?) {
        layout.removeAllViews()
        ZZS5.isAppOpenAdCalled.set(false)
        // AdsError code 0 is used because the SDK supplies only a message; a null message becomes
        // an empty string.
        listener.onAdFailedToShow(AdsError(0, p1 ?: ""))
        splashHandler.onDestroy()
        // A null message shows up as the text null in the report.
        val msg = "onShowFailAOInAO?$p1"
        ReportSender.send(
            adapter, ReportSender.append(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.0", MediationManager, msg
        )
    }

    override fun onAdClicked(p0: MBridgeIds?) {
        listener.onAdClicked()
    }

    /**
     * Dismissal destroys the handler before clearing the flag, the reverse of the failure path;
     * the listener is told last.
     */
    override fun onDismiss(p0: MBridgeIds?, p1: Int) {
        layout.removeAllViews()
        splashHandler.onDestroy()
        ZZS5.isAppOpenAdCalled.set(false)
        listener.onAdDismissed()
    }

    /**
     * Zoom-out and tick events are ignored.
     */
    override fun onZoomOutPlayStart(p0: MBridgeIds?) {}
    override fun onZoomOutPlayFinish(p0: MBridgeIds?) {}
    override fun onAdTick(p0: MBridgeIds?, p1: Long) {}
}
