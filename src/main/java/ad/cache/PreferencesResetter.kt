/*
 * Removes only the in-app bid key from preferences being edited.
 */
package ad.cache

import androidx.datastore.preferences.core.MutablePreferences

class PreferencesResetter() {

    suspend fun reset(value: MutablePreferences) {
        value.remove(SdkPreferences.inAppBidKey)
    }
}
