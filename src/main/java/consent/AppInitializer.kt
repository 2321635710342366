package consent

import android.app.Activity
import ads.mediation.AppConsentManager

/** Prepares the app's own consent store before the consent checks start. */
object AppInitializer {
    @JvmStatic
    fun initialize(activity: Activity) {
        AppConsentManager.getInstance(activity)
    }
}
