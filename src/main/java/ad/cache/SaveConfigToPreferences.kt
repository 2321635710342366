/*
 * Encodes the whole config as one JSON string via SdkPreferences.json and stores it under
 * adUnitsKey, replacing any previous value.
 */
package ad.cache

import androidx.datastore.preferences.core.MutablePreferences
import tech.jalvalor.core_sdk.core.SdkConfig

suspend fun saveConfigToPreferences(
    config: SdkConfig,
    preferences: MutablePreferences
) {
    val jsonString = SdkPreferences.json.encodeToString(
        SdkConfig.serializer(),
        config
    )

    preferences[SdkPreferences.adUnitsKey] = jsonString
}
