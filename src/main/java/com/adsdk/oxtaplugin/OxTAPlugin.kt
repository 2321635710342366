/*
 * Sends events and a lifetime ad value user property to a ThinkingAnalyticsSDK instance that is
 * built on first use. The app id and server url come from manifest meta-data. If either is missing
 * or empty, the call logs and returns, and the next call tries again. Once built, the instance
 * stays in taSdkInstance and every later call reuses it.
 */
package com.adsdk.oxtaplugin

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import cn.thinkingdata.analytics.TDConfig
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK
import org.json.JSONException
import org.json.JSONObject
import p0.JsonHelper

object OxTAPlugin {
    private var taSdkInstance: ThinkingAnalyticsSDK? = null

    /**
     * Copies each bundle key into a new JSONObject and leaves the conversion of each value to
     * JsonHelper.putValue.
     */
    private fun bundle2Json(bundle: Bundle): JSONObject {
        val json = JSONObject()
        for (key in bundle.keySet()) {
            JsonHelper.putValue(json, key, bundle[key])
        }
        return json
    }

    private fun getStringMetadata(context: Context, name: String): String? {
        val info: ApplicationInfo =
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getString(name)
    }

    fun trackEvent(context: Context?, eventName: String, params: Bundle?) {
        if (context == null) {
            Log.e(TAG, "Try to track facebook event but context is null")
            return
        }
        if (null == taSdkInstance) {
            val appId =
                getStringMetadata(context, "ox.ta.app.id")
            val serverUrl =
                getStringMetadata(
                    context, "ox.ta.server.url")
            if (appId == null || appId.isEmpty()) {
                Log.e(TAG, "Metadata $METADATA_OX_TA_APP_ID not found in AndroidManifest.xml")
                return
            }
            if (serverUrl == null || serverUrl.isEmpty()) {
                Log.e(
                    TAG,
                    "Metadata $METADATA_OX_TA_SERVER_URL not found in AndroidManifest.xml"
                )
                return
            }
            taSdkInstance = ThinkingAnalyticsSDK.sharedInstance(
                TDConfig.getInstance(context, appId, serverUrl)
            )
        }
        // A null params only creates the instance. Bundle returns null or 0.0 for missing keys, so
        // a missing placement drops that property and a missing lt_ad_value sets it to 0.0. put
        // throws JSONException on NaN or infinite doubles. Because track runs first, a bad
        // lt_ad_value loses only the user property, while a bad revenue skips both.
        if (params != null) {
            try {
                val prop = JSONObject()
                prop.put("adformat", params.getString("adformat"))
                prop.put("placement", params.getString("placement"))
                prop.put("revenue", params.getDouble("revenue"))
                taSdkInstance?.track(eventName, prop)
                val userProps = JSONObject()
                userProps.put("lt_ad_value", params.getDouble("lt_ad_value"))
                taSdkInstance?.user_set(userProps)
            } catch (exception: JSONException) {
                Log.d(TAG, exception.message.toString())
            }
        }
    }

    private const val METADATA_OX_TA_APP_ID = "ox.ta.app.id"
    private const val METADATA_OX_TA_SERVER_URL = "ox.ta.server.url"
    private const val TAG = "OxAdSdk"
}
