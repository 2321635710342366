/*
 * Shows a splash ad from the handler inside a new layout attached to the given activity. The
 * invoke step wires a show listener that gets the callbacks, reward listener, fail tag, handler,
 * activity and new container, and only then starts showing.
 */
package tech.jalvalor.mintegral

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.mbridge.msdk.out.MBSplashHandler

import callbacks.ImpressionCallback as a_2
import tech.jalvalor.s5.ZZS12

import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

// Adds a container to the activity's content view and shows the splash ad in it.
class SplashShowLambda(
    private val handler: Any,
    private val impressionCallback: a_2,
    private val adListener: CrackleAdListener,
    private val mintegralSsp: ZZS12,
    private val rewardListener: CrackleUserRewardListener?,
    private val failTag: String = "onShowFailAOInRwdInt"
) : (Any?) -> Unit {
    override fun invoke(host: Any?) {
        // The host must be an Activity: null or any other type throws ClassCastException here.
        val activity = host as Activity
        // The layout is built from the application context rather than the activity.
        val layout = RelativeLayout(activity.applicationContext)
        val decorLayout: ViewGroup =
            activity.window
                .decorView
                .findViewById(android.R.id.content)
        // The layout is attached before show is called, so the container handed to show is already
        // in the view hierarchy.
        decorLayout.addView(layout)

        (handler as MBSplashHandler).setSplashShowListener(
            AppOpenRewardShowListener(
                impressionCallback = impressionCallback,
                adListener = adListener,
                adContainer = layout,
                mintegralSsp = mintegralSsp,
                mbSplashHandler = handler,
                activity = activity,
                rewardListener = rewardListener,
                failTag = failTag
            )
        )
        // The show listener was set first, so callbacks raised while showing reach it. The earlier
        // cast smart-casts handler, which lets show be called directly.
        handler.show(layout)
    }
}
