/*
 * Suspend edit action that stores its string under SdkPreferences.countryCodeKey in the
 * MutablePreferences it is given, replacing any earlier value.
 */
package ad.cache

import androidx.datastore.preferences.core.MutablePreferences

class PreferenceWriter(
    val value: String
) : suspend (MutablePreferences) -> Unit {

    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SdkPreferences.countryCodeKey] =
            this.value
    }
}
