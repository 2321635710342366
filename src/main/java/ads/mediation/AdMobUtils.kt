/*
 * Builds AdError objects under one fixed domain string and extracts a placement ID from the JSON
 * carried in the adapter's server parameters.
 */
package ads.mediation

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import org.json.JSONObject

internal object AdMobUtils {

    fun createAdError(errorCode: Int, errorMessage: String): AdError {
        return AdError(errorCode, errorMessage, "com.adsdk.customadapters.admob.admob2admob")
    }

    /**
     * An absent parameter entry, invalid JSON or a missing placementId key all yield an empty
     * string, so callers must treat empty as not found.
     */
    fun getPlacementId(configuration: MediationAdConfiguration): String {
        val parameterJson = configuration.serverParameters.getString("parameter")

        if (parameterJson != null) {
            try {
                val jsonObject = JSONObject(parameterJson)
                return jsonObject.getString("placementId")
            } catch (e: Exception) {
                return ""
            }
        } else {
            return ""
        }
    }
}
