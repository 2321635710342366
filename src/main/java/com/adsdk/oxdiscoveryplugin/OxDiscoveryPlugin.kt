/*
 * Public entry point that forwards ad impression revenue and custom events to OxAdValueUtils and
 * sets properties on KeywordManager. Each revenue overload stops with an error log when context is
 * null. Otherwise it runs PrefManager.migratePrefIfShould before delegating, so preferences are
 * migrated before OxAdValueUtils reads them.
 */
package com.adsdk.oxdiscoveryplugin

import android.content.Context
import android.os.Bundle
import android.util.Log
import ads.config.AdConfig
import app.ads.events.AnalyticsSink
import app.config.KeywordManager

object OxDiscoveryPlugin {

    fun getRcDouble(key:String, defaultValue:Double):Double{
        return AdConfig.getDouble(key,defaultValue)
    }

    /**
     * With a null context no migration runs and no revenue is logged for that impression.
     */
    fun logAdmobImpressionRevenue(context: Context?, bundle: Bundle) {
        if (context == null) {
            Log.e("OxAdSdk", "Try to track value event but context is null")
            return
        }
        PrefManager.migratePrefIfShould(context)
        OxAdValueUtils.logAdmobImpressionRevenue(context, bundle)
    }

    fun logMaxImpressionRevenue(context: Context?, bundle: Bundle) {
        if (context == null) {
            Log.e("OxAdSdk", "Try to track value event but context is null")
            return
        }
        PrefManager.migratePrefIfShould(context)
        OxAdValueUtils.logMaxImpressionRevenue(context, bundle)
    }

    /**
     * Only 1 and 2 match a branch. For example, level 0 or 3 falls through the when and the call
     * does nothing.
     */
    fun onDailyLevelChanged(level: Int) {
       when(level){
           DAILY_LEVEL_MEDIUM -> KeywordManager.getInstance().setDailyLevel(DAILY_LEVEL_MEDIUM)
           DAILY_LEVEL_HIGH ->KeywordManager.getInstance().setDailyLevel(DAILY_LEVEL_HIGH)
       }
    }

    /**
     * setAdjustIdProperty runs before the event goes to OxAdValueUtils.handlerEventValue and then
     * to AnalyticsSink.logEvent, both with the same name and bundle. The context argument is not
     * read.
     */
    fun trackEvent(context: Context, eventName:String, params:Bundle){
        KeywordManager.getInstance().setAdjustIdProperty()
        OxAdValueUtils.handlerEventValue(name = eventName, params = params)
        AnalyticsSink.getInstance().logEvent(eventName,params)
    }

    //AD
    fun logAdmobImpressionRevenue(
        context: Context?, placement: String?,
        adUnitId: String?, formatName: String?, adNetwork: String?,
        valueMicros: Long, precisionType: Int, coreLevel: Int
    ) {
        // This overload takes the fields one by one instead of a Bundle. It applies the same guard
        // and migration, then passes valueMicros, precisionType and coreLevel through unchanged.
        if (context == null) {
            Log.e("OxAdSdk", "Try to track value event but context is null")
            return
        }
        // 在获取AD Revenue M 和 AD Revenue N 前，先做偏好设置的兼容
        PrefManager.migratePrefIfShould(context)

        OxAdValueUtils.logAdmobImpressionRevenue(
            context, placement, adUnitId, formatName, adNetwork,
            valueMicros, precisionType, coreLevel
        )
    }

    fun logMaxImpressionRevenue(
        context: Context?, placement: String?, adRevenue: Double,
        countryCode: String?, adUnitId: String?, networkName: String?,
        networkPlacement: String?, creativeId: String?, adPlacement: String?,
        formatLabel: String?, coreLevel: Int
    ) {
        // This is the Max version of the guard. adRevenue is a Double, and the nullable strings
        // are passed on as given.
        if (context == null) {
            Log.e("OxAdSdk", "Try to track value event but context is null")
            return
        }
        // 在获取AD Revenue M 和 AD Revenue N 前，先做偏好设置的兼容
        PrefManager.migratePrefIfShould(context)

        OxAdValueUtils.logMaxImpressionRevenue(
            context, placement, adRevenue,
            countryCode, adUnitId, networkName,
            networkPlacement, creativeId, adPlacement,
            formatLabel, coreLevel
        )
    }

}
