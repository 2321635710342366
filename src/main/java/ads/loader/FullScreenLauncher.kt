/*
 * Opens the full-screen activity for a piece of ad markup and posts the launch to the main thread.
 * The markup and the current orientation travel as intent extras. The activity's static listener
 * is replaced by one that delegates to this launcher, so each launch overwrites the previous
 * listener.
 */
package ads.loader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.safedk.android.utils.Logger
import events.AdEventListener
import tech.jalvalor.cracklertbsdk.ShowFullScreenStatic

internal class FullScreenLauncher(context: Context, private val adm: String) {
    private val handler = Handler(Looper.getMainLooper())
    var listener: AdEventListener? = null

    fun show(activity: Activity) {
        // Posting keeps the launch on the main looper, whichever thread calls show.
        handler.post { activity.launchFullScreen(this@FullScreenLauncher) }
    }

    private companion object {
        private fun Activity.launchFullScreen(vmAdm: FullScreenLauncher) {
            startActivityLogged(this, Intent(this, ShowFullScreenStatic::class.java).apply {
                putExtra("ad_markup", vmAdm.adm)
                putExtra("ORIENTATION", baseContext.resources.configuration.orientation)
            }.also { ShowFullScreenStatic.listener = DelegatingAdEventListener(vmAdm) })
        }

        // Logs the call, then starts the activity; a null intent is ignored.
        fun startActivityLogged(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
