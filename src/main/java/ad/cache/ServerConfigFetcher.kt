/*
 * Sends stored per-key click and impression counts to the server config endpoint and saves the
 * reply. The request is made only when a stored deadline has passed or the interval is bypassed.
 * After a reply, the sent counts are subtracted from the stored ones and the rest is persisted, so
 * counts recorded while the request was running are kept for the next call. Any exception is
 * reported and not rethrown.
 */
package ad.cache

import android.content.Context
import org.json.JSONObject
import tech.jalvalor.core_sdk.core.NetworkInfo
import tech.jalvalor.core_sdk.core.InHouseRequest
import tech.jalvalor.core_sdk.network.ApiClient

class ServerConfigFetcher(val forceFetch: Boolean, val bypassInterval: Boolean, val context: Context) {
    suspend fun fetch() {
        try {
            val now = System.currentTimeMillis()
            // True only when forceFetch is set and the mcIc time has passed; the value is also
            // sent as the last part of the endpoint path.
            val shouldAlwaysFetch = AdCache.serverInfo.mcIc <= now && forceFetch
            if (shouldAlwaysFetch || AdCache.serverInfo.mcDt <= now || bypassInterval) {
                val inHouseData = AdStats.inHouseData
                // Keys with no impressions and no clicks are left out of the request.
                val validEntries = inHouseData.items.backing.filter { !(it.impressions == 0 && it.clicks == 0) }.map {
                    NetworkInfo(it.key, it.clicks, it.impressions)
                }
                val requestBody = InHouseRequest(
                    packageName = context.packageName.toString(),
                    countryCode = AdCache.countryCodeRef.get(),
                    sdkVersion = "1.2.4",
                    adUnitList = validEntries
                )
                val endpoint = "https://api.adsdk.example/user-module/getServerConfig/${shouldAlwaysFetch}"
                val headers = mapOf(
                    "Content-Type" to "application/json",
                    "Accept" to "application/json",
                    "Connection" to "close",
                    "requestId" to "sdk_request"
                )
                val json = SdkPreferences.json.encodeToString(InHouseRequest.serializer(), requestBody)
                var reqBodyJsonObj = JSONObject(json)
                // With no response data the method returns before subtracting, so the stored
                // counts stay whole for the next call.
                val apiResponse = ApiClient.request(endpoint, "POST", headers, body = reqBodyJsonObj).data as String? ?: return
                // The counts that were sent are taken off the stored ones
                val originalMap = validEntries.associateBy { it.key }
                // Only keys that were sent are reduced, and each by exactly the amount sent.
                AdStats.inHouseData.items.forEach {
                    originalMap[it.key]?.let { originalItem ->
                        it.impressions -= originalItem.impressions
                        it.clicks -= originalItem.clicks
                    }
                }
                // The counts left after the subtraction are stored.
                val configurationFetcher = SdkPreferences(context)
                configurationFetcher.persist()
                // An empty reply or "[]" is not saved, which leaves any configuration saved
                // earlier in place.
                if (apiResponse != "[]" && apiResponse.isNotEmpty()) {
                    configurationFetcher.saveInHouseApi(apiResponse)
                }
            }
        } catch (ex: Throwable) {
            ErrorReporter.reportError(ex.stackTraceToString(), "IN_HOUSE_API_EXCEPTION")
        }
    }
}
