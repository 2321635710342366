package consent

import android.app.Activity
import ads.mediation.ConsentManager2

/** Prepares the app's own consent store before the consent checks start. */
object AppInitializer {
    @JvmStatic
    fun initialize(activity: Activity) {
        ConsentManager2.getInstance(activity)
    }
}
