/*
 * Sends app events and ad revenue to Adjust, and reads attribution values through a local cache.
 * The three attribution getters return the cached adid, campaign or network from
 * AttributionStorage when it is present. Otherwise they ask Adjust asynchronously, store the
 * answer when it arrives, and return an empty string for that call. trackEvent reads event_type
 * and mediation from the bundle and dispatches to _trackEvent, to _trackAdRevenue, or to both.
 * _trackEvent needs an Adjust token configured for the event name, and _trackAdRevenue maps the
 * bundle onto an AdjustAdRevenue.
 */
package com.adsdk.oxadjustplugin

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import attribution.AttributionStorage
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustEvent
import app.sdk.SdkCore

object OxAdjustPlugin {

    private const val PARAM_KEY_REVENUE = "revenue"
    private const val PARAM_KEY_CURRENCY = "currency"
    private const val PARAM_KEY_VALUE = "value"
    private const val PARAM_KEY_UNIT = "adUnitIdentifier"
    private const val PARAM_KEY_PLACEMENT = "placement"
    private const val PARAM_KEY_NETWORK = "networkName"
    private const val PARAM_KEY_ADFORMAT = "adformat"
    private const val PARAM_KEY_AD_FORMAT = "ad_format"
    private const val PARAM_KEY_AD_UNIT_ID = "ad_unit_id"
    /**
     * Same key as PARAM_KEY_UNIT, so for Max one bundle value fills both the revenue unit and the
     * ad_unit_id partner parameter.
     */
    private const val PARAM_KEY_AD_UNIT_IDENTIFIER = "adUnitIdentifier"
    private const val AD_MEDIATION = "mediation"

    /**
     * Returns the empty string whenever the cache is empty or anything throws. The Adjust lookup
     * started here only fills the cache for later calls and never changes this call's result.
     */
    fun getAdidByAttribution(): String {
        try{
            val context = SdkCore.getInstance().getContext()
            val adid = AttributionStorage.getInstance(context).adid
            if(!TextUtils.isEmpty(adid)){
                return adid!!
            }
            // Only a non-empty id is stored, so the cache is never filled with an empty adid.
            Adjust.getAdid { id -> if(id != null && !TextUtils.isEmpty(id)){
                AttributionStorage.getInstance(context).adid = id
            }
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
        return ""
    }
    /**
     * Same cache-then-ask pattern as getAdidByAttribution, reading the campaign from the Adjust
     * attribution.
     */
    fun getCampaignByAttribution(): String {
        try{
            val context = SdkCore.getInstance().getContext()
            val campaign = AttributionStorage.getInstance(context).campaign
            if(!TextUtils.isEmpty(campaign)){
                return campaign!!
            }
            Adjust.getAttribution { attribution ->
                val id = attribution.campaign
                if (id != null && !TextUtils.isEmpty(id)){
                    AttributionStorage.getInstance(context).campaign = id
                }
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
        return ""
    }
    /**
     * Same cache-then-ask pattern, reading the network from the Adjust attribution.
     */
    fun getNetworkByAttribution(): String {
        try{
            val context = SdkCore.getInstance().getContext()
            val network = AttributionStorage.getInstance(context).network
            if(!TextUtils.isEmpty(network)){
                return network!!
            }
            Adjust.getAttribution { attribution ->
                val id = attribution.network
                if (id != null && !TextUtils.isEmpty(id)){
                    AttributionStorage.getInstance(context).network = id
                }
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
        return ""
    }

    fun trackEvent(event : String, params: Bundle?) {
        // With null params eventType stays 0 and nothing is tracked; a bundle lacking event_type
        // also reads as 0.
        var eventType = 0
        // Any mediation value other than exactly Max later selects the admob_sdk revenue source.
        var mediation = "Max"
        if(params !=null){
            eventType = params.getInt(ADJUST_EVENT_TYPE)
            mediation = params.getString(AD_MEDIATION,"Max")
        }
        // 1: event only, 2: ad revenue only, 3: both
        when(eventType){
            1->{
                _trackEvent(event, params)

            }
            2->{
                _trackAdRevenue(mediation,params)
            }
            3->{
                _trackEvent(event,params)
                _trackAdRevenue(mediation,params)
            }
            else->{
            }
        }
    }

    private fun _trackEvent(eventName: String, bundle: Bundle?){
        var eventToken : String? = null
        // Tracking stops without a message when no ad revenue event config exists or its token map
        // is empty. It stops with a warning when the map has no non-empty token for this event
        // name.
        SdkCore.getInstance().getAdapterConfig().getAdRevenueEvents()?.let {
            val eventTokens: Map<String, String> = it.getTokens()
            if(eventTokens.isNotEmpty()){
                eventToken = eventTokens[eventName]
                if(TextUtils.isEmpty(eventToken)){
                    Log.w("OxAdSdk","The token of event $eventName isn't provided.So it will not be tracked to Adjust")
                    return
                }
            }else{
                return
            }
        } ?: return
        val adjustEvent = AdjustEvent(eventToken)
        if (bundle != null) {
            // Every other key, including event_type and mediation, is sent as a callback parameter
            // with its value turned into text. A null value becomes the text null, and only empty
            // strings are skipped.
            for(key in bundle.keySet()){
                if(PARAM_KEY_VALUE != key
                    && PARAM_KEY_CURRENCY != key
                ){
                    val value = bundle[key].toString()+""
                    if(!TextUtils.isEmpty((value)))
                        adjustEvent.addCallbackParameter(key,value)
                }
            }
        }
        Adjust.trackEvent(adjustEvent)
    }

    fun trackAdRevenue(mediation : String, params: Bundle?) {
        // No-op; ad revenue is tracked via trackEvent.
    }

    private fun _trackAdRevenue(mediation : String, bundle: Bundle?){
        // Example: mediation Max picks applovin_max_sdk, while Admob or any other value picks
        // admob_sdk.
        val adRevenue = AdjustAdRevenue(if (mediation == "Max") "applovin_max_sdk" else "admob_sdk")
        if(bundle !=null){
            // Revenue is set only when both keys exist; getDouble yields 0.0 if revenue is not
            // stored as a double.
            if (bundle.containsKey(PARAM_KEY_REVENUE) && bundle.containsKey(PARAM_KEY_CURRENCY)) {
                val revenue = bundle.getDouble(PARAM_KEY_REVENUE)
                val currency = bundle.getString(PARAM_KEY_CURRENCY)
                adRevenue.setRevenue(revenue, currency)
            }
            if (bundle.containsKey(PARAM_KEY_UNIT)) {
                val unit = bundle.getString(PARAM_KEY_UNIT)
                adRevenue.setAdRevenueUnit(unit)
            }

            if (bundle.containsKey(PARAM_KEY_NETWORK)) {
                val network = bundle.getString(PARAM_KEY_NETWORK)
                adRevenue.setAdRevenueNetwork(network)
            }
            if (bundle.containsKey(PARAM_KEY_PLACEMENT)) {
                val placement = bundle.getString(PARAM_KEY_PLACEMENT)
                adRevenue.setAdRevenuePlacement(placement)
            }
            // Added for Max only; these two lines rename adformat to ad_format and
            // adUnitIdentifier to ad_unit_id as partner parameters.
            if (bundle.containsKey(PARAM_KEY_ADFORMAT) && mediation == "Max") {
                val adFormat = bundle.getString(PARAM_KEY_ADFORMAT)
                adRevenue.addPartnerParameter(PARAM_KEY_AD_FORMAT, adFormat)
            }

            if (bundle.containsKey(PARAM_KEY_AD_UNIT_IDENTIFIER) && mediation == "Max") {
                val adUnitId = bundle.getString(PARAM_KEY_AD_UNIT_IDENTIFIER)
                adRevenue.addPartnerParameter(PARAM_KEY_AD_UNIT_ID, adUnitId)
            }
            // Keys not consumed above, such as adformat, event_type and mediation, also become
            // callback parameters, with the same text conversion as in _trackEvent.
            for(key in bundle.keySet()){
                if(PARAM_KEY_REVENUE != key
                    && PARAM_KEY_CURRENCY != key
                    && PARAM_KEY_UNIT != key
                    && PARAM_KEY_NETWORK != key
                    && PARAM_KEY_PLACEMENT != key
                ){
                    val value = bundle[key].toString()+""
                    if(!TextUtils.isEmpty((value)))
                        adRevenue.addCallbackParameter(key,value)
                }
            }
        }

        // Sent even when the bundle is null, in which case only the source is set.
        Adjust.trackAdRevenue(adRevenue)
    }

    /**
     * Bundle key that trackEvent reads to choose between the event, the ad revenue or both.
     */
    private const val ADJUST_EVENT_TYPE = "event_type"
}
