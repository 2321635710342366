package tech.jalvalor.core_sdk.ssp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.annotation.Keep
import callbacks.ImpressionCallback
import callbacks.PaidEventCallback
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

@Keep
interface SSP {
    /**
     * ------------------------------------------------------------------------------------------------
     * Initialization
     * ------------------------------------------------------------------------------------------------
     */

    /**
     * Initializes the adapter
     *
     * @param context The context to use for initialization of the adapter
     * @param appKey The app key to use for initialization if required
     * @param classPath The class path of the third party sdk to check for its dependency
     * @param initDelay The delay for initialization
     * @param crackleId Configuration id to uniquely identify an app
     * @param impressionCallback Callback implementation on impression fired
     */
    fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        impressionCallback: ImpressionCallback
    )

    /**
     * This method decides whether the adapter supports initialization or not.
     */
    fun isInitRequired(): Boolean

    /**
     * This method decides whether the adapter supports caching or not.
     */
    fun isCachingSupported(): Boolean

    /**
     * This method decides whether the adapter supports ad attribution or not.
     */
    fun isAdAttributionEnabled(): Boolean

    /**
     * This method decides whether the adapter passes key values in reporting
     */
    fun canPassKeyValueInReporting(): Int

    /**
     * Compatible with publisher
     */
    fun isCompatibleWithPublisher(): Boolean

    /**
     * Sets the app volume
     */
    fun setAppVolume(context: Context, volume: Double)

    /**
     * ------------------------------------------------------------------------------------------------
     * Bidding
     * ------------------------------------------------------------------------------------------------
     */

    /**
     * This method decides whether the adapter supports bidding or not.
     */
    fun isBidSupported(): Boolean

    /**
     * Returns true if we can set floor price programmatically and false otherwise
     */
    fun canSetFloorPriceProgrammatically(): Boolean

    /**
     * Get In-App Bid for a particular ad format
     *
     * @param context The context to get the bid
     * @param adUnitId The ad unit id to fetch the bid for
     * @param adFormat Ad format for sending bid
     * @param floorPrice The price floor to include in the bid
     * @param adUnitIds The ad unit ids to include in the bid
     * @param isCacheEnabled Is caching is enabled from config
     * @param sessionId The session id
     * @param crackleInAppListener Listener receiving the bid
     */
    fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floorPrice: Double,
        adUnitIds: Map<AdFormat, String>,
        isCacheEnabled: Boolean,
        sessionId: String,
        crackleInAppListener: InAppBidListener
    )

    /**
     * Returns true if we can load ad with add on ad unit id and false otherwise
     */
    fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean

    /**
     * Registers a web view with the adapter
     */
    fun registerWebView(webView: WebView)

    /**
     * ------------------------------------------------------------------------------------------------
     * Banner
     * ------------------------------------------------------------------------------------------------
     */

    /**
     * Returns true if banner of given ad format is supported by adapter, false otherwise
     *
     * @param adFormat The ad format for which we want to check the support
     * @return Boolean True or false depending on whether the banner ad is supported by adapter or not
     */
    fun isBannerAdSupported(adFormat: AdFormat): Boolean

    /**
     * Loads banner
     *
     * @param context The context to construct the ad view
     * @param adUnitId The ad unit id to load the ad into
     * @param adFormat received adFormat when calling load
     * @param crackleAdViewAdListener Listener for callbacks of view based ads
     * @param impressionCallback Callback implementation on impression fired
     * @param paidEventCallback Callback implementation on paid event fired
     * @param floorPrice The price floor to load the ad with
     * @param bidResponse The bid response to load the ad with
     * @param adUnitIds The ad unit ids to load the ad with
     * @param timeout The timeout to load the ad with
     * @param extras The extras to load the ad with
     * @param priority The ad network priority
     * @param isCacheEnabled Is caching is enabled from config
     * @param sessionId The session id
     * @param userId The userId to pass
     */
    fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        bidResponse: Any,
        adUnitIds: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        priority: Int,
        isCacheEnabled: Boolean,
        sessionId: String,
        userId: String
    )

    /**
     * Destroys a banner ad
     *
     * @param any The banner ad object to destroy
     */
    fun destroyBannerAd(
        any: Any
    )

    /**
     * ------------------------------------------------------------------------------------------------
     * Interstitial
     * ------------------------------------------------------------------------------------------------
     */

    /**
     * Returns true if interstitial ad format is supported by adapter, false otherwise
     *
     * @return Boolean True or false depending on whether the interstitial ad is supported by adapter or not
     */
    fun isInterstitialSupported(): Boolean

    /**
     * Loads interstitial
     *
     * @param context The context to construct the ad view
     * @param adUnitId The ad unit id to load the ad into
     * @param crackleAdListener Listener for callbacks
     * @param impressionCallback Callback implementation on impression fired
     * @param paidEventCallback Callback implementation on paid event fired
     * @param floorPrice The price floor to load the ad with
     * @param bidResponse The bid response to load the ad with
     * @param adUnitIds The ad unit ids to load the ad with
     * @param timeout The timeout to load the ad with
     * @param extras The extras to load the ad with
     * @param priority The ad network priority
     * @param sessionId The session id
     */

    fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        bidResponse: Any,
        adUnitIds: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        priority: Int,
        sessionId: String
    )

    /**
     * Show interstitial
     *
     * @param activity The activity context to show the ad in
     * @param ad The ad object to show
     * @param crackleAdListener Listener for callbacks
     * @param impressionCallback Callback implementation on impression fired
     * @param paidEventCallback Callback implementation on paid event fired
     * @param showDelay The delay to show the ad with
     */
    fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        showDelay: Int
    )

    /**
     * Destroys an interstitial ad
     *
     * @param ad The ad object to destroy
     */
    fun destroyInterstitialAd(
        ad: Any
    )

    /**
     * ------------------------------------------------------------------------------------------------
     * Rewarded Interstitial
     * ------------------------------------------------------------------------------------------------
     */

    /**
     * Returns true if rewarded interstitial ad format is supported by adapter, false otherwise
     *
     * @return Boolean True or false depending on whether the rewarded interstitial ad is supported by adapter or not
     */
    fun isRewardedInterstitialSupported(): Boolean

    /**
     * Loads rewarded interstitial ads
     *
     * @param context The context to construct the ad view
     * @param adUnitId The ad unit id to load the ad into
     * @param crackleAdListener Listener for callbacks
     * @param impressionCallback Callback implementation on impression fired
     * @param paidEventCallback Callback implementation on paid event fired
     * @param floorPrice The price floor to load the ad with
     * @param bidResponse The bid response to load the ad with
     * @param adUnitIds The ad unit ids to load the ad with
     * @param timeout The timeout to load the ad with
     * @param extras The extras to load the ad with
     * @param priority The ad network priority
     * @param sessionId The session id
     */
    fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        bidResponse: Any,
        adUnitIds: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        priority: Int,
        sessionId: String
    )

    /**
     * Show Rewarded interstitial
     *
     * @param activity The activity context to show the ad in
     * @param ad The ad object to show
     * @param crackleAdListener Listener for callbacks
     * @param crackleUserRewardListener Listener for reward related callbacks
     * @param impressionCallback Callback implementation on impression fired
     * @param paidEventCallback Callback implementation on paid event fired
     * @param showDelay The delay to show the ad with
     */
    fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        showDelay: Int
    )

    /**
     * Destroys a rewarded interstitial ad
     *
     * @param ad The ad object to destroy
     */
    fun destroyRewardedInterstitialAd(
        ad: Any
    )

    /**
     * ------------------------------------------------------------------------------------------------
     * Rewarded
     * ------------------------------------------------------------------------------------------------
     */

    /**
     * Returns true if rewarded ad format is supported by adapter, false otherwise
     *
     * @return Boolean True or false depending on whether the rewarded ad is supported by adapter or not
     */
    fun isRewardedSupported(): Boolean

    /**
     * Loads rewarded ads
     *
     * @param context The context to construct the ad view
     * @param adUnitId The ad unit id to load the ad into
     * @param crackleAdListener Listener for callbacks
     * @param impressionCallback Callback implementation on impression fired
     * @param paidEventCallback Callback implementation on paid event fired
     * @param floorPrice The price floor to load the ad with
     * @param bidResponse The bid response to load the ad with
     * @param adUnitIds The ad unit ids to load the ad with
     * @param timeout The timeout to load the ad with
     * @param extras The extras to load the ad with
     * @param priority The ad network priority
     * @param sessionId The session id
     */
    fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        bidResponse: Any,
        adUnitIds: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        priority: Int,
        sessionId: String
    )

    /**
     * Show Rewarded
     *
     * @param activity The activity context to show the ad in
     * @param ad The ad object to show
     * @param crackleAdListener Listener for callbacks
     * @param crackleUserRewardListener Listener for reward related callbacks
     * @param impressionCallback Callback implementation on impression fired
     * @param paidEventCallback Callback implementation on paid event fired
     * @param showDelay The delay to show the ad with
     */
    fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        showDelay: Int
    )

    /**
     * Destroys a rewarded ad
     *
     * @param ad The ad object to destroy
     */
    fun destroyRewardedAd(
        ad: Any
    )

    /**
     * ------------------------------------------------------------------------------------------------
     * Native
     * ------------------------------------------------------------------------------------------------
     */

    /**
     * Returns true if native ad is supported by adapter, false otherwise
     *
     * @return Boolean True or false depending on whether the native ad is supported by adapter or not
     */
    fun isNativeAdSupported(): Boolean

    /**
     * Loads native ads
     *
     * @param context The context to construct the ad view
     * @param adUnitId The ad unit id to load the ad into
     * @param crackleAdViewAdListener Listener for callbacks
     * @param impressionCallback Callback implementation on impression fired
     * @param paidEventCallback Callback implementation on paid event fired
     * @param floorPrice The price floor to load the ad with
     * @param bidResponse The bid response to load the ad with
     * @param timeout The timeout to load the ad with
     * @param extras The extras to load the ad with
     * @param priority The ad network priority
     * @param sessionId The session id
     * @param userId The userId to pass
     */
    fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        bidResponse: Any,
        timeout: Long,
        extras: Bundle,
        priority: Int,
        sessionId: String,
        userId: String
    )

    /**
     * Show Native ad
     *
     * @param context The context to show the ad in
     * @param ad The ad to show
     * @param crackleNativeAdViewBinder The ad binder to bind the ad to the view
     */
    fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup

    /**
     * Show MAX Native ad
     *
     * @param context The context to show the ad in
     * @param ad The ad to show
     * @param mainView The main view of the ad
     * @param container The container holding the ad views
     * @param mediaView The media view of the ad
     * @param clickableViews The views that react to clicks
     */
    fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup

    /**
     * Destroys a native ad
     *
     * @param ad The native ad to destroy
     */
    fun destroyNativeAd(
        ad: CrackleNativeAd
    )

    /**
     * ------------------------------------------------------------------------------------------------
     * App Open
     * ------------------------------------------------------------------------------------------------
     */

    /**
     * Returns true if app open ad is supported by adapter, false otherwise
     *
     * @return Boolean True or false depending on whether the app open ad is supported by adapter or not
     */
    fun isAppOpenSupported(): Boolean

    /**
     * Loads app open ads
     *
     * @param context The context to construct the ad view
     * @param adUnitId The ad unit id to load the ad into
     * @param crackleAdListener Listener for callbacks
     * @param impressionCallback Callback implementation on impression fired
     * @param paidEventCallback Callback implementation on paid event fired
     * @param floorPrice The price floor to load the ad with
     * @param bidResponse The bid response to load the ad with
     * @param adUnitIds The ad unit ids to load the ad with
     * @param timeout The timeout to load the ad with
     * @param extras The extras to load the ad with
     * @param priority The ad network priority
     * @param sessionId The session id
     */
    fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        bidResponse: Any,
        adUnitIds: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        priority: Int,
        sessionId: String
    )

    /**
     * Show app open ad
     *
     * @param activity The activity context to show the ad in
     * @param ad The ad object to show
     * @param crackleAdListener Listener for callbacks
     * @param impressionCallback Callback implementation on impression fired
     * @param paidEventCallback Callback implementation on paid event fired
     * @param showDelay The delay to show the ad with
     */
    fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        showDelay: Int
    )

    /**
     * Destroys an app open ad
     *
     * @param ad The ad object to destroy
     */
    fun destroyAppOpenAd(
        ad: Any
    )

    /**
     * ------------------------------------------------------------------------------------------------
     * Unified
     * ------------------------------------------------------------------------------------------------
     */

    /**
     * Loads unified ads
     *
     * @param context The context to construct the ad view
     * @param adUnitId The ad unit id to load the ad into
     * @param adFormat received adFormat when calling load
     * @param crackleAdViewAdListener Listener for callbacks
     * @param impressionCallback Callback implementation on impression fired
     * @param paidEventCallback Callback implementation on paid event fired
     * @param floorPrice The price floor to load the ad with
     * @param bidResponse The bid response to load the ad with
     * @param adUnitIds The ad unit ids to load the ad with
     * @param timeout The timeout to load the ad with
     * @param extras The extras to load the ad with
     * @param priority The priority of the ad
     * @param isCacheEnabled Is caching is enabled from config
     * @param sessionId The session id
     * @param mediationId The mediation id to load the ad with
     * @param requestId The request id to load the ad with
     */
    fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        floorPrice: Double,
        bidResponse: Any,
        adUnitIds: Map<AdFormat, String>,
        timeout: Long,
        extras: Bundle,
        priority: Int,
        isCacheEnabled: Boolean,
        sessionId: String,
        mediationId: String,
        requestId: String
    )

    /**
     * ------------------------------------------------------------------------------------------------
     * General
     * ------------------------------------------------------------------------------------------------
     */

    /**
     * Returns name of the adapter
     */
    fun getName(): String

    /**
     * Returns SDK version of the SSP
     */
    fun getSdkVersion(): String

    /**
     * Returns adapter version for the crackle specific adapter
     */
    fun getAdapterVersion(): String
}
