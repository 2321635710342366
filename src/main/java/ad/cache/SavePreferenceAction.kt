/*
 * A suspend edit block for MutablePreferences that stores the given ServerInfo as JSON under
 * SdkPreferences.serverInfoKey, replacing any earlier value.
 */
package ad.cache

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.core_sdk.core.ServerInfo

private class SavePreferenceAction(private val source: ServerInfo) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SdkPreferences.serverInfoKey] =
            SdkPreferences.json.encodeToString(ServerInfo.serializer(), source)
    }
}
