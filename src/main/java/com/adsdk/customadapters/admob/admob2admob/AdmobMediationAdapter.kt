/*
 * Plugs into Google Mobile Ads mediation as an adapter. It hands each banner, interstitial, native
 * and rewarded request to a matching loader from ads.mediation, and it reports version numbers
 * derived from the running Mobile Ads SDK. Initialization reports success at once, so loads may
 * follow at any time after it. Each load method builds its loader, starts it, then stores it in
 * the field for that format, replacing the loader kept from the previous request of that format.
 * getVersionInfo builds on getSDKVersionInfo, and both convert through toAdapterVersion.
 */
package com.adsdk.customadapters.admob.admob2admob

import android.content.Context
import android.util.Log
import androidx.annotation.Keep
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.mediation.VersionInfo
import ads.mediation.AdmobBannerAd
import ads.mediation.AdmobInterstitialAd
import ads.mediation.AdmobNativeAd
import ads.mediation.AdmobRewardedAd

/**
 * Keeps the class and its name through code shrinking, since mediation creates adapter classes
 * from their class names.
 */
@Keep
class AdmobMediationAdapter : Adapter() {
    /**
     * Holds the most recent interstitial loader so it stays reachable while the adapter lives; the
     * three fields below do the same for banner, native and rewarded ads.
     */
    private var interstitialAdLoader : AdmobInterstitialAd?= null
    private var bannerAdLoader : AdmobBannerAd?= null
    private var nativeAdLoader : AdmobNativeAd?= null
    private var rewardedAdLoader : AdmobRewardedAd?= null
    /**
     * Copies major, minor and micro from the SDK's VersionInfo type into the mediation VersionInfo
     * type, which both version methods must return.
     */
    private fun toAdapterVersion(version: com.google.android.gms.ads.VersionInfo): com.google.android.gms.ads.mediation.VersionInfo {
        return com.google.android.gms.ads.mediation.VersionInfo(
            version.majorVersion,
            version.minorVersion,
            version.microVersion
        )
    }
    override fun initialize(context: Context, initCompleteCallback: InitializationCompleteCallback, configurations: MutableList<MediationConfiguration>) {
        Log.d(TAG, "initialize")
        // Nothing is set up here and the configurations are ignored; every call reports success.
        initCompleteCallback.onInitializationSucceeded()
    }

    override fun loadBannerAd(adConfiguration: MediationBannerAdConfiguration, callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>){
        val loader = AdmobBannerAd(adConfiguration, callback)
        loader.loadAd()
        // The field is set only after loadAd returns, so if loadAd throws, the previously stored
        // loader stays in place.
        bannerAdLoader = loader
    }
    override fun loadInterstitialAd(adConfiguration: MediationInterstitialAdConfiguration, callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>) {
        val loader = AdmobInterstitialAd(adConfiguration, callback)
        loader.loadAd()
        interstitialAdLoader = loader
    }
    override fun loadNativeAd(adConfiguration: MediationNativeAdConfiguration, callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>) {
        val loader = AdmobNativeAd(adConfiguration, callback)
        loader.loadAd()
        nativeAdLoader = loader
    }
    override fun loadRewardedAd(adConfiguration: MediationRewardedAdConfiguration, callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) {
        val loader = AdmobRewardedAd(adConfiguration, callback)
        loader.loadAd()
        rewardedAdLoader = loader
    }

    // Adapter overrides
    override fun getSDKVersionInfo(): com.google.android.gms.ads.mediation.VersionInfo {
        val versionInfo = MobileAds.getVersion()
        return toAdapterVersion(versionInfo)
    }

    override fun getVersionInfo(): com.google.android.gms.ads.mediation.VersionInfo {
        // Appending ".0" gives the text one more dot-separated part than the SDK version text has.
        val versionStringBuilder: String = "${getSDKVersionInfo()}.0"
        val versionString = versionStringBuilder
        // Split on dots and drop trailing empty parts.
        val splitVersion: List<String> = Regex("\\.").split(versionString, 0)
        val takeWhile: List<String> = splitVersion.dropLastWhile { it.isEmpty() }
        val versions: Array<String> = takeWhile.toTypedArray<String>()
        if (versions.size >= 4) {
            val major = Integer.parseInt(versions[0])
            val minor = Integer.parseInt(versions[1])
            val micro = Integer.parseInt(versions[2]) * 100 + Integer.parseInt(versions[3])

            val newVersion = if (versions.size >= 5) {
                micro * 100 + Integer.parseInt(versions[4])
            } else micro
            return toAdapterVersion(com.google.android.gms.ads.VersionInfo(major, minor, newVersion))
        }

        // Reached only when fewer than four parts remain after trailing empty ones are dropped.
        val warningMsg: String = String.format(
            "Unexpected adapter version format: %s. Returning 0.0.0 for adapter version.",
            versionString
        )
        Log.w(TAG, warningMsg)

        // If there is an unexpected adapter version format then return 0.0.0.
        return toAdapterVersion(com.google.android.gms.ads.VersionInfo(0, 0, 0))
    }

    companion object {
        /**
         * Log tag for the initialize message and the version-format warning.
         */
        const val TAG = "AdmobMediationAdapter"
    }
}
