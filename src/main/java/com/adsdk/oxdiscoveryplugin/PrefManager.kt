package com.adsdk.oxdiscoveryplugin

import android.content.Context
import android.content.SharedPreferences

/**
 * The discovery plug-in's preferences: the day's revenue with its fired top-percent events, and the
 * running totals toward Total_Ads_Revenue_001, _m, _n and total_ads_revenue_fb.
 */
object PrefManager {
    private const val PREFS_NAME = "ox_discovery_value"
    private const val KEY_THRESHOLD_M = "threshold_m"
    private const val KEY_THRESHOLD_N = "threshold_n"
    const val KEY_DAY = "day"
    const val KEY_DAY_REVENUE = "day_revenue"
    const val KEY_DAY_LTV = "day_ltv"
    const val KEY_TOTAL_001 = "total_001"
    const val KEY_TOTAL_M = "total_m"
    const val KEY_TOTAL_N = "total_n"
    const val KEY_TOTAL_FB = "total_fb"

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The m and n totals count toward the remote thresholds; when a threshold is changed
     * remotely, the total kept for the old one starts again from zero.
     */
    fun migratePrefIfShould(context: Context) {
        val prefs = prefs(context)
        val m = OxDiscoveryPlugin.getRcDouble(CONFIG_ADS_REVENUE_THRESHOLD_M, 0.0).toFloat()
        val n = OxDiscoveryPlugin.getRcDouble(CONFIG_ADS_REVENUE_THRESHOLD_N, 0.0).toFloat()
        val editor = prefs.edit()
        if (prefs.getFloat(KEY_THRESHOLD_M, m) != m) editor.putFloat(KEY_TOTAL_M, 0f)
        if (prefs.getFloat(KEY_THRESHOLD_N, n) != n) editor.putFloat(KEY_TOTAL_N, 0f)
        editor.putFloat(KEY_THRESHOLD_M, m).putFloat(KEY_THRESHOLD_N, n).apply()
    }
}
