/*
 * Connects the Amazon Publisher Services SDK to AppLovin MAX mediation, reading an app id, slot
 * ids and an interstitial style from manifest meta-data through DeviceInfo.getMetaData. initApsSdk
 * registers the app id and sets sAppIdSet. Each shouldLoadAps* method checks that flag, stores its
 * slot id in a field and reports whether the id is non-empty. The matching loadAps* method reads
 * that field, so the shouldLoad call must come first or the request carries a null slot id. Every
 * load waits on checkApsInit, then sends a single-size DTBAdRequest tagged for MAX and passes the
 * result to the ApsAdListener.
 */
package com.prilaren.amazon.adapter

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import app.config.ApsAdListener
import app.config.DeviceInfo
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdkUtils

object OxApsManager {

    private const val APS_APP_ID = "aps.appid"
    private const val APS_BANNER_SLOT_ID = "aps.banner.slotid"
    private const val APS_MREC_SLOT_ID = "aps.mrec.slotid"
    private const val APS_INTERSTITIAL_SLOT_ID = "aps.interstitial.slotid"
    private const val APS_INTERSTITIAL_STYLE = "aps.interstitial.style"
    private const val APS_REWARDED_SLOT_ID = "aps.rewarded.slotid"

    /**
     * Set only when initApsSdk finds a non-empty app id; until then every shouldLoad method
     * returns false.
     */
    private var sAppIdSet = false
    /**
     * Written by the matching shouldLoad method and read by the matching load method; null until
     * that call.
     */
    private var sApsBannerSlotId: String? = null
    private var sApsMrecSlotId: String? = null
    private var sApsInterstitialSlotId: String? = null
    private var sApsRewardedSlotId: String? = null

    /**
     * The only values the interstitial style meta-data may hold; any other integer makes
     * loadApsInterstitialAd log a warning and return.
     */
    private const val APS_STATIC_INTERSTITIAL = 1
    private const val APS_VIDEO_INTERSTITIAL = 2

    /**
     * Gives the SDK one grace period. If it is not ready yet, the answer comes 100 ms later on the
     * main thread, so the callback may run on the caller's thread or on the main thread.
     */
    private fun checkApsInit(callback: ApsInitCheckCallback) {
        if (AdRegistration.isInitialized()) {
            callback.onResult(true)
        } else {
            // Checks once more after a short delay on the main thread
            Handler(Looper.getMainLooper()).postDelayed({
                callback.onResult(AdRegistration.isInitialized())
            }, 100)
        }
    }

    /**
     * Turns the -1 from getApsInterstitialStyle into an IllegalArgumentException. Because
     * loadApsInterstitialAd calls this inside the init callback, the exception is raised there,
     * possibly on the main thread after the delay.
     */
    private fun checkInterstitialStyle(context: Context): Int {
        val interstitialStyle = getApsInterstitialStyle(context)
        if (interstitialStyle == -1) {
            throw IllegalArgumentException("$APS_INTERSTITIAL_STYLE must be declared in AndroidManifest.xml")
        }
        return interstitialStyle
    }

    private fun getApsAppId(context: Context): String? {
        return DeviceInfo.getMetaData(context, APS_APP_ID)?.toString()
    }

    /**
     * Returns -1 when the key is absent; a present value is cast to Int, so the meta-data must
     * hold an integer.
     */
    private fun getApsInterstitialStyle(context: Context): Int {
        return (DeviceInfo.getMetaData(context, APS_INTERSTITIAL_STYLE)
            ?: return -1) as Int
    }

    private fun getApsSlotId(context: Context, key: String?): String? {
        return DeviceInfo.getMetaData(context, key)?.toString()
    }

    /**
     * A fun interface, so checkApsInit can take a Kotlin lambda.
     */
    fun interface ApsInitCheckCallback {
        fun onResult(isInitialized: Boolean)
    }

    /**
     * One flag drives both SDK logging and test mode, so this method cannot turn one on without
     * the other.
     */
    fun enableApsDebug(set: Boolean) {
        AdRegistration.enableLogging(set)
        AdRegistration.enableTesting(set)
    }

    /**
     * The work runs on the UI thread, so sAppIdSet may become true only after this call returns.
     * The MRAID versions and policy are set right after the app id is registered.
     */
    fun initApsSdk(activity: Activity) {
        activity.runOnUiThread {
            val appId = getApsAppId(activity)
            // A missing or empty app id skips registration and leaves sAppIdSet false.
            if (TextUtils.isEmpty(appId)) {
                return@runOnUiThread
            }
            sAppIdSet = true
            AdRegistration.getInstance(appId, activity)
            AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
        }
    }

    fun loadApsBannerAd(context: Context?, callback: ApsAdListener?) {
        checkApsInit { isInitialized: Boolean ->
            if (!isInitialized) {
                // A null error means the SDK was not initialized, as opposed to an AdError from a
                // failed request.
                callback?.onFailure(null)
                return@checkApsInit
            }
            // Tablets request the LEADER format's width and height, phones the BANNER format's.
            val isTablet = AppLovinSdkUtils.isTablet(context)
            val size = if (isTablet) MaxAdFormat.LEADER.size else MaxAdFormat.BANNER.size
            val dtbAdSize = DTBAdSize(size.width, size.height, sApsBannerSlotId)
            val dtbAdNetworkInfo = DTBAdNetworkInfo(DTBAdNetwork.MAX)
            val dtbAdRequest = DTBAdRequest(dtbAdNetworkInfo)
            dtbAdRequest.setSizes(dtbAdSize)
            dtbAdRequest.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    callback?.onFailure(adError)
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    callback?.onSuccess(dtbAdResponse)
                }
            })
        }
    }

    fun loadApsInterstitialAd(context: Context, callback: ApsAdListener?) {
        checkApsInit { isInitialized: Boolean ->
            if (!isInitialized) {
                callback?.onFailure(null)
                return@checkApsInit
            }
            // Example: style 1 requests a static interstitial size and style 2 a 320 by 480 video,
            // while a missing key throws before any request is built.
            val interstitialStyle = checkInterstitialStyle(context)
            val dtbAdSize: DTBAdSize?
            when (interstitialStyle) {
                APS_STATIC_INTERSTITIAL -> {
                    dtbAdSize = DTBAdSize.DTBInterstitialAdSize(sApsInterstitialSlotId)
                }
                APS_VIDEO_INTERSTITIAL -> {
                    dtbAdSize = DTBAdSize.DTBVideo(320, 480, sApsInterstitialSlotId)
                }
                else -> {
                    // For an unknown style such as 3, no request is made and the listener gets no
                    // call.
                    Log.w("PrilaRenLog", "Aps interstitial type not found")
                    return@checkApsInit
                }
            }
            val dtbAdNetworkInfo = DTBAdNetworkInfo(DTBAdNetwork.MAX)
            val dtbAdRequest = DTBAdRequest(dtbAdNetworkInfo)
            dtbAdRequest.setSizes(dtbAdSize)
            dtbAdRequest.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    callback?.onFailure(adError)
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    callback?.onSuccess(dtbAdResponse)
                }
            })
        }
    }

    fun loadApsMrecAd(context: Context?, callback: ApsAdListener?) {
        checkApsInit { isInitialized: Boolean ->
            if (!isInitialized) {
                callback?.onFailure(null)
                return@checkApsInit
            }
            // MREC uses one size on every device; unlike the banner, there is no tablet check.
            val size = MaxAdFormat.MREC.size
            val dtbAdSize = DTBAdSize(size.width, size.height, sApsMrecSlotId)
            val dtbAdNetworkInfo = DTBAdNetworkInfo(DTBAdNetwork.MAX)
            val dtbAdRequest = DTBAdRequest(dtbAdNetworkInfo)
            dtbAdRequest.setSizes(dtbAdSize)
            dtbAdRequest.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    callback?.onFailure(adError)
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    callback?.onSuccess(dtbAdResponse)
                }
            })
        }
    }

    fun loadApsRewardAd(context: Context?, callback: ApsAdListener?) {
        checkApsInit { isInitialized: Boolean ->
            if (!isInitialized) {
                callback?.onFailure(null)
                return@checkApsInit
            }
            // Rewarded ads always request a 320 by 480 video size, with no style lookup.
            val dtbAdSize = DTBAdSize.DTBVideo(320, 480, sApsRewardedSlotId)
            val dtbAdNetworkInfo = DTBAdNetworkInfo(DTBAdNetwork.MAX)
            val dtbAdRequest = DTBAdRequest(dtbAdNetworkInfo)
            dtbAdRequest.setSizes(dtbAdSize)
            dtbAdRequest.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    callback?.onFailure(adError)
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    callback?.onSuccess(dtbAdResponse)
                }
            })
        }
    }

    fun shouldLoadApsBanner(context: Context): Boolean {
        if (!sAppIdSet) {
            return false
        }
        // Reads the slot id again on each call and overwrites the stored field, so a later load
        // uses the latest value.
        sApsBannerSlotId = getApsSlotId(context, APS_BANNER_SLOT_ID)
        return !TextUtils.isEmpty(sApsBannerSlotId)
    }

    fun shouldLoadApsInterstitial(context: Context): Boolean {
        if (!sAppIdSet) {
            return false
        }
        sApsInterstitialSlotId = getApsSlotId(context, APS_INTERSTITIAL_SLOT_ID)
        return !TextUtils.isEmpty(sApsInterstitialSlotId)
    }

    fun shouldLoadApsMrec(context: Context): Boolean {
        if (!sAppIdSet) {
            return false
        }
        sApsMrecSlotId = getApsSlotId(context, APS_MREC_SLOT_ID)
        return !TextUtils.isEmpty(sApsMrecSlotId)
    }

    fun shouldLoadApsRewarded(context: Context): Boolean {
        if (!sAppIdSet) {
            return false
        }
        sApsRewardedSlotId = getApsSlotId(context, APS_REWARDED_SLOT_ID)
        return !TextUtils.isEmpty(sApsRewardedSlotId)
    }
}
