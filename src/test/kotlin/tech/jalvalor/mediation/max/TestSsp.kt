/*
 * Acts as SSP "14" for the MAX adapter tests: it fills interstitial, rewarded and banner loads at
 * a fixed price and answers other formats with nothing or an empty FrameLayout. Each load records
 * the requested network unit in requests, then on the main thread adds the ad to
 * MediationManager's cache and reports onAdLoaded with the price. Shows hand a new FrameLayout to
 * MediationManager.showFullScreenAd and keep it in shownView. requests lives in the companion, so
 * it accumulates across tests in one process.
 */
package tech.jalvalor.mediation.max

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * A test SSP (named "14", an SSP name the SDK allows) that CrackleSdk creates from SspClassNames.list: it needs no init, fills
 * every interstitial, rewarded and banner load at [price] through MediationManager's cache, and shows
 * a full-screen ad in CrackleFullScreenActivity for one second.
 */
class TestSsp : SSP {
    /**
     * Nothing to set up: the impressionCallback is dropped, and isInitRequired below is false.
     */
    override fun init(context: Context, appKey: String, classPath: String, initDelay: Int, crackleId: String, impressionCallback: () -> Unit) {}
    override fun isInitRequired() = false
    override fun isCachingSupported() = false
    override fun isAdAttributionEnabled() = false
    override fun canPassKeyValueInReporting() = 0
    override fun isCompatibleWithPublisher() = true
    override fun setAppVolume(context: Context, volume: Double) {}
    override fun isBidSupported() = false
    override fun canSetFloorPriceProgrammatically() = true
    override fun getBid(context: Context, adUnitId: String, adFormat: AdFormat, floorPrice: Double, adUnitIds: Map<AdFormat, String>, isCacheEnabled: Boolean, sessionId: String, crackleInAppListener: InAppBidListener) {}
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat) = false
    override fun registerWebView(webView: WebView) {}
    /**
     * Banner loads are accepted for any format passed in.
     */
    override fun isBannerAdSupported(adFormat: AdFormat) = true

    override fun loadBannerAd(context: Context, adUnitId: String, adFormat: List<AdFormat>, crackleAdViewAdListener: CrackleAdViewAdListener, impressionCallback: () -> Unit, paidEventCallback: (Double) -> Unit, floorPrice: Double, bidResponse: Any, adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, priority: Int, isCacheEnabled: Boolean, sessionId: String, userId: String) {
        // Recorded before the posted work, so the unit is in requests even if the main looper has
        // not yet run the fill.
        requests.add(adUnitId)
        // The cache insert and the callback run together on the main thread, so the ad is already
        // cached when onAdLoaded fires.
        TaskExecutor.runOnMainThread {
            // Caches a new FrameLayout under the first requested format; an empty adFormat list
            // throws NoSuchElementException here.
            MediationManager.addLoadedAd(context.applicationContext, getName(), adFormat.first(), listOf(FrameLayout(context)), 30, sessionId, CrackleAd(price, 320, 50), "")
            crackleAdViewAdListener.onAdLoaded(price)
        }
    }

    override fun destroyBannerAd(any: Any) {}
    override fun isInterstitialSupported() = true

    /**
     * Interstitial and rewarded share loadFullScreen and differ only in the format they cache
     * under.
     */
    override fun loadInterstitialAd(context: Context, adUnitId: String, crackleAdListener: CrackleAdListener, impressionCallback: () -> Unit, paidEventCallback: (Double) -> Unit, floorPrice: Double, bidResponse: Any, adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, priority: Int, sessionId: String) =
        loadFullScreen(context, AdFormat.I, adUnitId, sessionId, crackleAdListener)

    /**
     * also stores the new view in shownView before showFullScreenAd receives it; the ad argument
     * is ignored.
     */
    override fun showInterstitialAd(activity: Activity, ad: Any, crackleAdListener: CrackleAdListener, impressionCallback: () -> Unit, paidEventCallback: (Double) -> Unit, showDelay: Int) =
        MediationManager.showFullScreenAd(activity, getName(), FrameLayout(activity).also { shownView = it }, null, crackleAdListener, 1)

    override fun destroyInterstitialAd(ad: Any) {}
    override fun isRewardedInterstitialSupported() = false
    override fun loadRewardedInterstitialAd(context: Context, adUnitId: String, crackleAdListener: CrackleAdListener, impressionCallback: () -> Unit, paidEventCallback: (Double) -> Unit, floorPrice: Double, bidResponse: Any, adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, priority: Int, sessionId: String) {}
    override fun showRewardedInterstitialAd(activity: Activity, ad: Any, crackleAdListener: CrackleAdListener, crackleUserRewardListener: CrackleUserRewardListener, impressionCallback: () -> Unit, paidEventCallback: (Double) -> Unit, showDelay: Int) {}
    override fun destroyRewardedInterstitialAd(ad: Any) {}
    override fun isRewardedSupported() = true

    override fun loadRewardedAd(context: Context, adUnitId: String, crackleAdListener: CrackleAdListener, impressionCallback: () -> Unit, paidEventCallback: (Double) -> Unit, floorPrice: Double, bidResponse: Any, adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, priority: Int, sessionId: String) =
        loadFullScreen(context, AdFormat.R, adUnitId, sessionId, crackleAdListener)

    /**
     * Same as the interstitial show, plus the reward listener, passed after a null argument.
     */
    override fun showRewardedAd(activity: Activity, ad: Any, crackleAdListener: CrackleAdListener, crackleUserRewardListener: CrackleUserRewardListener, impressionCallback: () -> Unit, paidEventCallback: (Double) -> Unit, showDelay: Int) =
        MediationManager.showFullScreenAd(activity, getName(), FrameLayout(activity).also { shownView = it }, null, crackleAdListener, 1, null, crackleUserRewardListener)

    override fun destroyRewardedAd(ad: Any) {}
    /**
     * Native, rewarded-interstitial and app-open are unsupported: their loads do nothing, and
     * their native shows return empty FrameLayouts.
     */
    override fun isNativeAdSupported() = false
    override fun loadNativeAd(context: Context, adUnitId: String, crackleAdViewAdListener: CrackleAdViewAdListener, impressionCallback: () -> Unit, paidEventCallback: (Double) -> Unit, floorPrice: Double, bidResponse: Any, timeout: Long, extras: Bundle, priority: Int, sessionId: String, userId: String) {}
    override fun showNativeAd(context: Context, ad: CrackleNativeAd, crackleNativeAdViewBinder: CrackleNativeAdViewBinder): ViewGroup = FrameLayout(context)
    override fun showMaxNativeAd(context: Context, ad: CrackleNativeAd, mainView: View?, container: ViewGroup, mediaView: View?, clickableViews: List<View>): ViewGroup = FrameLayout(context)
    override fun destroyNativeAd(ad: CrackleNativeAd) {}
    override fun isAppOpenSupported() = false
    override fun loadAppOpenAd(context: Context, adUnitId: String, crackleAdListener: CrackleAdListener, impressionCallback: () -> Unit, paidEventCallback: (Double) -> Unit, floorPrice: Double, bidResponse: Any, adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, priority: Int, sessionId: String) {}
    override fun showAppOpenAd(activity: Activity, ad: Any, crackleAdListener: CrackleAdListener, impressionCallback: () -> Unit, paidEventCallback: (Double) -> Unit, showDelay: Int) {}
    override fun destroyAppOpenAd(ad: Any) {}
    override fun loadUnifiedAd(context: Context, adUnitId: String, adFormat: List<AdFormat>, crackleAdViewAdListener: CrackleAdViewAdListener, impressionCallback: () -> Unit, paidEventCallback: (Double) -> Unit, floorPrice: Double, bidResponse: Any, adUnitIds: Map<AdFormat, String>, timeout: Long, extras: Bundle, priority: Int, isCacheEnabled: Boolean, sessionId: String, mediationId: String, requestId: String) {}
    /**
     * The name under which ads are cached and shown, so loads and shows must use the same value.
     */
    override fun getName() = "14"
    override fun getSdkVersion() = "1.0"
    override fun getAdapterVersion() = "1.2.4.0"

    /**
     * The cached ad object is the string "ad:<unit id>"; the show methods ignore the ad they
     * receive and show a fresh view.
     */
    private fun loadFullScreen(context: Context, format: AdFormat, adUnitId: String, sessionId: String, listener: CrackleAdListener) {
        requests.add(adUnitId)
        TaskExecutor.runOnMainThread {
            MediationManager.addLoadedAd(context.applicationContext, getName(), format, "ad:$adUnitId", 30, sessionId, CrackleAd(price), "")
            listener.onAdLoaded(price)
        }
    }

    /** The ad view on screen: MediationManager holds it only weakly, so the network keeps it, or a GC before the screen opens fails the show. */
    private var shownView: FrameLayout? = null

    companion object {
        /**
         * The price every fill reports, both in CrackleAd and in onAdLoaded.
         */
        const val price = 1.5
        /** The network unit ids the SDK asked this SSP to load. */
        val requests = mutableListOf<String>()
    }
}
