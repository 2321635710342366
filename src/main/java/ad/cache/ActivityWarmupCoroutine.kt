/*
 * Extension that builds SdkPreferences from the activity and calls its updateValues.
 */
package ad.cache

import android.app.Activity

suspend fun Activity.warmUp() {
    val sdkPreferences = SdkPreferences(this)
    sdkPreferences.updateValues()
}
