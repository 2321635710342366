/*
 * Shows a splash ad from an MBSplashHandler inside a given Activity and relays its show events to
 * the mediation listener. Invoking the object casts the argument to Activity, so any other value,
 * null included, throws. The show listener is registered before show is called, so every callback
 * reaches it. A failed show and a dismissal both clear ZZS5.isAppOpenAdCalled, destroy the handler
 * and finish the activity.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import app.reward.ReportSender
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class ShowSplashLambda(
    private val handler: MBSplashHandler,
    private val placementId: String,
    private val impressionCallback: () -> Unit,
    private val listener: CrackleAdListener,
    private val adapter: ZZS5,
    private val rewardListener: CrackleUserRewardListener,
) : (Any?) -> Unit {
    private fun showSplash(activity: Activity) {
        val splashContainer = RelativeLayout(activity.applicationContext)
        val decorView = activity.window.decorView
        val rootView = decorView.findViewById<ViewGroup>(android.R.id.content)
        // The container is added as a child of the activity's content view, and show below renders
        // the ad into it.
        rootView.addView(splashContainer)
        handler.setSplashShowListener(object : MBSplashShowListener {
            override fun onShowFailed(p0: MBridgeIds?, p1: String?) {
                splashContainer.removeAllViews()
                ZZS5.isAppOpenAdCalled.set(false)
                // Code 0 carries the SDK message, or an empty message when p1 is null.
                listener.onAdFailedToShow(AdsError(0, p1 ?: ""))
                val err = "onShowFailAOInRwd?$p1"
                val request: StringBuilder =
                    ReportSender.append(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                ReportSender.send(
                    adapter,
                    request,
                    "&av=1.2.4.0",
                    MediationManager, err
                )
                // Destroying before finishing matches the dismissal path, so no live handler
                // remains once the activity closes.
                handler.onDestroy()
                activity.finish()
            }

            override fun onAdTick(p0: MBridgeIds?, p1: Long) {
            }

            override fun onDismiss(p0: MBridgeIds?, p1: Int) {
                splashContainer.removeAllViews()
                ZZS5.isAppOpenAdCalled.set(false)
                listener.onAdDismissed()
                // Every dismissal grants a default CrackleReward; the Int passed with the
                // dismissal is not checked.
                rewardListener.onUserRewarded(CrackleReward())
                handler.onDestroy()
                activity.finish()
            }

            override fun onAdClicked(p0: MBridgeIds?) {
                listener.onAdClicked()
            }

            override fun onZoomOutPlayStart(p0: MBridgeIds?) {
            }

            override fun onZoomOutPlayFinish(p0: MBridgeIds?) {
            }

            override fun onShowSuccessed(p0: MBridgeIds?) {
                // The impression callback runs first, then onAdDisplayed.
                impressionCallback.invoke()
                listener.onAdDisplayed()
            }
        })
        handler.show(splashContainer, placementId)
    }

    override fun invoke(activity: Any?) = showSplash(activity as Activity)
}
