/*
 * Impressions from both mediations arrive either as a ready bundle or as separate fields that are
 * first packed into one. All of them reach logImpressionRevenue with revenue in currency units.
 * That method dispatches the impression event. It then keeps the day's revenue, the day's fired
 * flags and four running totals in PrefManager preferences, checks each against its threshold, and
 * sends a value event when the threshold is reached. All writes for one impression share one
 * editor.
 */
package com.adsdk.oxdiscoveryplugin

import android.content.Context
import android.os.Bundle
import app.ads.events.AdEventReporter
import ads.mediation.LtvUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Turns impression revenue into the value events. Each impression sends Ad_Impression_Revenue; the
 * day's revenue sends each AdLTV_OneDay_TopXXPercent once a day when it reaches that remote
 * threshold; the running totals send Total_Ads_Revenue_001 (0.01), _m, _n and total_ads_revenue_fb
 * (remote thresholds) each time they reach it, and then start again. Events go through
 * AdEventReporter.dispatchEvent, as the SDK's other events do.
 */
object OxAdValueUtils {
    private const val CURRENCY = "USD"
    private const val TOTAL_001_THRESHOLD = 0.01

    fun logAdmobImpressionRevenue(context: Context, bundle: Bundle) {
        // The caller's bundle is copied, so the keys added below leave it unchanged.
        val params = Bundle(bundle)
        // AdMob reports micros as a long.
        val revenue = bundle.getLong("revenue") / 1_000_000.0
        params.putDouble("revenue", revenue)
        params.putString("mediation", "Admob")
        logImpressionRevenue(context, revenue, params)
    }

    fun logMaxImpressionRevenue(context: Context, bundle: Bundle) {
        val params = Bundle(bundle)
        params.putString("mediation", "Max")
        // MAX revenue is already a double in currency units, so it passes through unconverted.
        logImpressionRevenue(context, bundle.getDouble("revenue"), params)
    }

    fun logAdmobImpressionRevenue(
        context: Context, placement: String?,
        adUnitId: String?, formatName: String?, adNetwork: String?,
        valueMicros: Long, precisionType: Int, coreLevel: Int
    ) {
        val bundle = Bundle()
        bundle.putLong("revenue", valueMicros)
        bundle.putString("placement", placement)
        bundle.putString("adUnitIdentifier", adUnitId)
        bundle.putString("adformat", formatName)
        bundle.putString("NetworkName", adNetwork)
        bundle.putString("precisionType", precisionType.toString())
        bundle.putInt("core_level", coreLevel)
        logAdmobImpressionRevenue(context, bundle)
    }

    fun logMaxImpressionRevenue(
        context: Context, placement: String?, adRevenue: Double,
        countryCode: String?, adUnitId: String?, networkName: String?,
        networkPlacement: String?, creativeId: String?, adPlacement: String?,
        formatLabel: String?, coreLevel: Int
    ) {
        val bundle = Bundle()
        bundle.putString("adUnitIdentifier", adUnitId)
        bundle.putString("networkName", networkName)
        bundle.putString("networkPlacement", networkPlacement)
        bundle.putString("creativeIdentifier", creativeId)
        // A null or empty adPlacement falls back to placement.
        bundle.putString("placement", if (adPlacement.isNullOrEmpty()) placement else adPlacement)
        bundle.putDouble("revenue", adRevenue)
        bundle.putString("adformat", formatLabel)
        bundle.putString("country", countryCode)
        bundle.putInt("core_level", coreLevel)
        logMaxImpressionRevenue(context, bundle)
    }

    /**
     * Value events carry their revenue as the value with its currency, as the analytics sinks
     * read them.
     */
    fun handlerEventValue(name: String, params: Bundle) {
        // Only listed Firebase events that carry revenue gain value and currency, and params is
        // changed in place.
        if (getFirebaseEvents().contains(name) && params.containsKey("revenue")) {
            params.putDouble("value", params.getDouble("revenue"))
            params.putString("currency", CURRENCY)
        }
    }

    private fun logImpressionRevenue(context: Context, revenue: Double, params: Bundle) {
        // Adjust takes the impression both as its event and as ad revenue.
        params.putInt("event_type", 3)
        params.putString("currency", CURRENCY)
        params.putDouble("lt_ad_value", LtvUtils.getStoredLtv())
        AdEventReporter.dispatchEvent(EVENT_AD_IMPRESSION_REVENUE, params)
        // The impression event is sent even for zero or negative revenue. Only positive revenue
        // updates the day's revenue and the running totals.
        if (revenue <= 0) return

        val prefs = PrefManager.prefs(context)
        val editor = prefs.edit()
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        // The day is the device's local date. When the stored day differs from today, both the
        // day's revenue and the fired flags start again from zero.
        val sameDay = today == prefs.getString(PrefManager.KEY_DAY, null)
        // For example, 0.04 stored for today plus 0.03 gives 0.07. The value is stored as a float,
        // so the last digits can shift.
        val dayRevenue = (if (sameDay) prefs.getFloat(PrefManager.KEY_DAY_REVENUE, 0f).toDouble() else 0.0) + revenue
        val ltv = (if (sameDay) prefs.getString(PrefManager.KEY_DAY_LTV, null) else null).toIaaValueItv()
        val tops = listOf(
            Triple(CONFIG_TOP10, EVENT_TOP10, ltv.isTop10),
            Triple(CONFIG_TOP20, EVENT_TOP20, ltv.isTop20),
            Triple(CONFIG_TOP30, EVENT_TOP30, ltv.isTop30),
            Triple(CONFIG_TOP40, EVENT_TOP40, ltv.isTop40),
            Triple(CONFIG_TOP50, EVENT_TOP50, ltv.isTop50),
            Triple(CONFIG_TOP60, EVENT_TOP60, ltv.isTop60)
        )
        // Each top threshold fires at most once a day. With TOP10 at 0.5 and TOP20 at 0.3, a day's
        // revenue of 0.4 sends only TOP20, and crossing 0.5 later sends TOP10. A threshold of 0 or
        // below never fires.
        tops.forEachIndexed { index, (configKey, event, fired) ->
            val threshold = OxDiscoveryPlugin.getRcDouble(configKey, 0.0)
            if (!fired && threshold > 0 && dayRevenue >= threshold) {
                sendValueEvent(event, dayRevenue)
                // The flag is set through the index because the Triple holds a copy of the
                // boolean, not the field itself.
                when (index) {
                    0 -> ltv.isTop10 = true
                    1 -> ltv.isTop20 = true
                    2 -> ltv.isTop30 = true
                    3 -> ltv.isTop40 = true
                    4 -> ltv.isTop50 = true
                    else -> ltv.isTop60 = true
                }
            }
        }
        editor.putString(PrefManager.KEY_DAY, today)
            .putFloat(PrefManager.KEY_DAY_REVENUE, dayRevenue.toFloat())
            .putString(PrefManager.KEY_DAY_LTV, ltv.toJson())

        // For the 0.01 total, three impressions of 0.004 reach 0.012, which sends the event with
        // 0.012 and resets the total to 0.
        addToTotal(prefs, editor, PrefManager.KEY_TOTAL_001, EVENT_TOTAL_ADS_REVENUE_001, TOTAL_001_THRESHOLD, revenue)
        addToTotal(prefs, editor, PrefManager.KEY_TOTAL_M, EVENT_TOTAL_ADS_REVENUE_M,
            OxDiscoveryPlugin.getRcDouble(CONFIG_ADS_REVENUE_THRESHOLD_M, 0.0), revenue)
        addToTotal(prefs, editor, PrefManager.KEY_TOTAL_N, EVENT_TOTAL_ADS_REVENUE_N,
            OxDiscoveryPlugin.getRcDouble(CONFIG_ADS_REVENUE_THRESHOLD_N, 0.0), revenue)
        addToTotal(prefs, editor, PrefManager.KEY_TOTAL_FB, EVENT_TOTAL_ADS_REVENUE_FB,
            OxDiscoveryPlugin.getRcDouble(CONFIG_ADSDK_FB_THRESHOLD, 0.0), revenue)
        editor.apply()
    }

    /** A threshold of 0 (not set remotely) keeps that total from counting. */
    private fun addToTotal(
        prefs: android.content.SharedPreferences, editor: android.content.SharedPreferences.Editor,
        key: String, event: String, threshold: Double, revenue: Double
    ) {
        if (threshold <= 0) return
        // The previous total is read from prefs, and the new total is only written by the editor
        // applied once all totals are done.
        var total = prefs.getFloat(key, 0f) + revenue
        // The whole total is reported and then reset to zero, with nothing carried over. With a
        // threshold of 0.1 and a total of 0.13, the event sends 0.13 and 0 is stored.
        if (total >= threshold) {
            sendValueEvent(event, total)
            total = 0.0
        }
        editor.putFloat(key, total.toFloat())
    }

    private fun sendValueEvent(event: String, revenue: Double) {
        val params = Bundle()
        params.putDouble("revenue", revenue)
        params.putString("currency", CURRENCY)
        AdEventReporter.dispatchEvent(event, params)
    }
}
