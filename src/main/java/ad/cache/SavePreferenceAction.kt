package ad.cache

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.core_sdk.core.TimedAdEntry

private class SavePreferenceAction(private val source: TimedAdEntry) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Replaces any earlier value under serverInfoKey with the entry as JSON text.
        preferences[SdkPreferences.serverInfoKey] =
            SdkPreferences.json.encodeToString(TimedAdEntrySerializer, source)
    }
}
