/*
 * Holds the remote-config keys, event names and daily level codes used by the discovery plugin,
 * plus a fixed event list per destination and a JSON round trip for IaaValueLtv. The four get
 * functions return the private lists, so callers choose which events go to each destination by
 * checking membership. toIaaValueItv and toJson use the same six keys, top10 through top60, so a
 * value written by toJson reads back with the same flags.
 */
package com.adsdk.oxdiscoveryplugin

import org.json.JSONObject

const val CONFIG_ADSDK_FB_THRESHOLD = "adsdk_fb_threshold"

const val CONFIG_TOP10 = "s_ad_top10percent"
const val CONFIG_TOP20 = "s_ad_top20percent"
const val CONFIG_TOP30 = "s_ad_top30percent"
const val CONFIG_TOP40 = "s_ad_top40percent"
const val CONFIG_TOP50 = "s_ad_top50percent"
const val CONFIG_TOP60 = "s_ad_top60percent"
const val CONFIG_ADS_REVENUE_THRESHOLD_M = "ads_revenue_threshold_m"
const val CONFIG_ADS_REVENUE_THRESHOLD_N = "ads_revenue_threshold_n"

const val EVENT_TOTAL_ADS_REVENUE_FB = "total_ads_revenue_fb"
const val EVENT_TOP10 = "AdLTV_OneDay_Top10Percent"
const val EVENT_TOP20 = "AdLTV_OneDay_Top20Percent"
const val EVENT_TOP30 = "AdLTV_OneDay_Top30Percent"
const val EVENT_TOP40 = "AdLTV_OneDay_Top40Percent"
const val EVENT_TOP50 = "AdLTV_OneDay_Top50Percent"
const val EVENT_TOP60 = "AdLTV_OneDay_Top60Percent"
const val EVENT_AD_IMPRESSION_REVENUE = "Ad_Impression_Revenue"
const val EVENT_TOTAL_ADS_REVENUE_001 = "Total_Ads_Revenue_001"
const val EVENT_TOTAL_ADS_REVENUE_M = "Total_Ads_Revenue_m"
const val EVENT_TOTAL_ADS_REVENUE_N = "Total_Ads_Revenue_n"

/**
 * These are the only level codes that OxDiscoveryPlugin.onDailyLevelChanged passes on; any other
 * int is ignored there.
 */
const val DAILY_LEVEL_MEDIUM = 1
const val DAILY_LEVEL_HIGH = 2

/**
 * Firebase gets all ten events. The Facebook list leaves out the m and n revenue totals, and the
 * TA and Adjust lists hold only the impression revenue event.
 */
private val FIREBASE_EVENTS: List<String> =
    listOf(
        EVENT_TOP10,
        EVENT_TOP20,
        EVENT_TOP30,
        EVENT_TOP40,
        EVENT_TOP50,
        EVENT_TOP60,
        EVENT_AD_IMPRESSION_REVENUE,
        EVENT_TOTAL_ADS_REVENUE_001,
        EVENT_TOTAL_ADS_REVENUE_M,
        EVENT_TOTAL_ADS_REVENUE_N
    )

private val FACEBOOK_EVENTS: List<String> =
    listOf(
        EVENT_AD_IMPRESSION_REVENUE,
        EVENT_TOTAL_ADS_REVENUE_001,
        EVENT_TOP10,
        EVENT_TOP20,
        EVENT_TOP30,
        EVENT_TOP40,
        EVENT_TOP50,
        EVENT_TOP60,
    )

private val TA_EVENTS: List<String> =
    listOf(
        EVENT_AD_IMPRESSION_REVENUE
    )

private val ADJUST_EVENTS: List<String> =
    listOf(
        EVENT_AD_IMPRESSION_REVENUE
    )


fun getFirebaseEvents(): List<String> {
    return FIREBASE_EVENTS
}

fun getFacebookEvents(): List<String> {
    return FACEBOOK_EVENTS
}

fun getTAEvents(): List<String> {
    return TA_EVENTS
}

fun getAdjustEvents(): List<String> {
    return ADJUST_EVENTS
}

/**
 * Null or empty input returns a fresh IaaValueLtv() untouched. optBoolean reads a missing key as
 * false, so {"top10":true} sets only isTop10 true and the other five false. Text that is not a
 * JSON object makes JSONObject throw JSONException, and nothing here catches it.
 */
fun String?.toIaaValueItv(): IaaValueLtv {
    val value = IaaValueLtv()
    if (isNullOrEmpty()) {
        return value
    }
    val json = JSONObject(this)
    value.isTop10 = json.optBoolean("top10")
    value.isTop20 = json.optBoolean("top20")
    value.isTop30 = json.optBoolean("top30")
    value.isTop40 = json.optBoolean("top40")
    value.isTop50 = json.optBoolean("top50")
    value.isTop60 = json.optBoolean("top60")
    return value
}

fun IaaValueLtv.toJson(): String {
    val json = JSONObject()
    json.put("top10", isTop10)
    json.put("top20", isTop20)
    json.put("top30", isTop30)
    json.put("top40", isTop40)
    json.put("top50", isTop50)
    json.put("top60", isTop60)
    return json.toString()
}
