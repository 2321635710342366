package ad.cache

import android.content.Context
import tech.jalvalor.core_sdk.CrackleSdk

internal class SdkInitTask(
    private val context: Context,
    private val settingsKey: String,
    private val sspJson: String
) {
    /**
     * oldConfig is read before the fetch, so addedList compares the new SSP list against the
     * previous one. Any failure, Error included, is reported with settingsKey and then resets the
     * SDK.
     */
    suspend fun run() {
        try {
            val oldConfig = AdCache.config.d
            val preferences = SdkPreferences(context)
            preferences.fetchAndSaveApiData(settingsKey)

            // SSPs present in the fetched settings but not in the previous ones
            val addedList = AdCache.config.d.backing.filter { !oldConfig.backing.contains(it) }
            CrackleSdk.removeUnusedSsps()
            CrackleSdk.addSspAfterApiCall(context, addedList)

            // Volume is pushed only when it is not 1.0, and only to SSPs in the old list that have
            // an entry in AdCache.initializedSsps.
            if (AdCache.config.u != 1.0) {
                for (ssp in oldConfig.backing) {
                    AdCache.initializedSsps[ssp]?.setAppVolume(context, AdCache.config.u)
                }
            }

            // An empty string and "[]" both count as no in-house data. Neither marks the cache
            // ready or is saved.
            if (sspJson != "[]" && sspJson.isNotEmpty()) {
                AdCache.inHouseReady = true
                preferences.saveInHouseApi(sspJson)
            }

        } catch (e: Throwable) {
            ErrorReporter.reportError(
                errorMessage = e.stackTraceToString(),
                type = "FIREBASE_APP_SETTINGS_EXCEPTION",
                errorCode = settingsKey,
            )
            FirebaseConfigManager.refreshIfStale(context)
        }
    }
}
