/*
 * Acts as a function that shows a splash ad in the activity passed in. It adds a new
 * RelativeLayout to the activity's content view and binds a SplashActivityShowListener to that
 * layout and activity. Then it shows the placement into that layout.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashHandler
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class SplashLauncher(
    private val handler: MBSplashHandler,
    private val placementId: String,
    private val showCallback: () -> Unit,
    private val listener: CrackleAdListener,
    private val adManager: ZZS5
) : (Any?) -> Unit {
    override fun invoke(activity: Any?) {
        // Throws if the argument is null or not an Activity.
        activity as Activity
        val layout = RelativeLayout(activity.applicationContext)
        ((activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup).addView(
            layout
        ))
        // The listener is registered before show() so it is already in place for callbacks that
        // the show triggers.
        handler.setSplashShowListener(
            SplashActivityShowListener(showCallback, listener, layout, adManager, handler, activity)
        )
        handler.show(layout, placementId)
    }
}
