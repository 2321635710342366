/*
 * Adapts several ad delivery paths to the SSP interface so the mediation layer can load, cache,
 * show and destroy banner, unified, app-open, interstitial, rewarded and rewarded-interstitial
 * ads. Loads expect a response list whose fourth entry is a string code that picks the path: an
 * image download, HTML rendered into a WebView, helper loaders run on the IO dispatcher, a video
 * MREC delegate found by reflection during init, or a VAST load. Successful loads end in
 * onAdSucceeded, which registers the ad with MediationManager and passes on the price. WebView
 * loads first poll the rendered page in checkWebViewContent until the expected markup fragments
 * appear. The show methods receive the cached list back and dispatch on its second entry,
 * destroyBannerAd tears views down on the main thread, and the companion holds the shared
 * singleton and the video delegate, so init must run before the video path can succeed.
 */
package tech.jalvalor.s13

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.Keep
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import display.VastLoader
import java.net.URL
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd

/**
 * Holds no per-ad state in fields; each request's data travels through parameters and lambdas, and
 * only the companion's video delegate is shared between calls.
 */
@Keep
class ZZS13 : SSP {

    companion object {
        /**
         * Shared adapter exposed to Java callers as a static getInstance; helper loaders and
         * callbacks receive the adapter as this@ZZS13 rather than through this property.
         */
        @get:Keep
        @JvmStatic
        val instance = ZZS13()
        /**
         * Set only when init finds a class implementing VideoMrecSSPInterface, and null otherwise;
         * with it null, code "3" banner loads fail and destroyBannerAd skips the delegate call.
         */
        private var mrecSSPInterface: VideoMrecSSPInterface? = null
    }

    /**
     * Also used as the network name in every addLoadedAd entry and in
     * MediationManager.showFullScreenAd.
     */
    override fun getName(): String = "13"

    // The property forms that the reports and the cache entries below read.
    private val name @JvmName("nameValue") get() = getName()
    private val sdkVersion @JvmName("sdkVersionValue") get() = getSdkVersion()
    private val adapterVersion @JvmName("adapterVersionValue") get() = getAdapterVersion()

    /**
     * Bidding is reported as unsupported, and getBid below has an empty body, so prices reach this
     * adapter only as the priceBid argument of each load call.
     */
    override fun isBidSupported() = false
    override fun isCompatibleWithPublisher() = true
    override fun isInitRequired() = true

    override fun getSdkVersion(): String {
            return "0.0.0"
        }

    override fun getAdapterVersion(): String {
            return "1.2.4" + ".0"
        }

    override fun isNativeAdSupported(): Boolean = false

    override fun canSetFloorPriceProgrammatically() = false

    override fun canPassKeyValueInReporting() = 0

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floor: Double,
        sdkStatuses: Map<AdFormat, String>,
        isCompliedWithCoppa: Boolean,
        appKey: String,
        crackleInAppListener: InAppBidListener,
    ) {
    }


    override fun isCachingSupported(): Boolean {
            return false
        }

    override fun isAppOpenSupported(): Boolean {
            return true
        }

    override fun isAdAttributionEnabled(): Boolean {
            return true
        }

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return true
    }

    override fun isInterstitialSupported(): Boolean {
            return true
        }

    override fun isRewardedSupported(): Boolean {
            return true
        }

    override fun isRewardedInterstitialSupported(): Boolean {
            return true
        }

    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return false
    }

    /**
     * Tries to find and initialize the optional video MREC delegate, then signals completion
     * through listener; no failure in the lookup reaches the caller.
     */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        listener: () -> Unit
    ) {
        try {
            // Resolved by name at runtime; when the class is absent, Class.forName throws and the
            // outer catch ignores it, leaving mrecSSPInterface null.
            val clipz = Class.forName("tech.jalvalor.s8.ZZS8")
            val instance = try {
                // Prefers a public static getInstance method, the shape a @JvmStatic companion
                // property produces; if that lookup or call throws, it falls back to the public
                // no-argument constructor.
                clipz.getMethod("getInstance").invoke(null)
            } catch (e: Throwable) {
                clipz.getDeclaredConstructor().newInstance()
            }
            // An object of any other type is dropped. The same listener is handed to the
            // delegate's own init before being invoked below.
            if (instance is VideoMrecSSPInterface) {
                mrecSSPInterface = instance
                instance.init(context, listener)
            }
        } catch (t: Throwable) {}
        // Runs after the lookup whatever its outcome, so a missing or failing delegate never keeps
        // initialization from completing.
        listener.invoke()
    }

    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceBid: Double,
        response: Any,
        options: Map<AdFormat, String>,
        timout: Long,
        loadingBidder: Bundle,
        priceFloor: Int,
        keyResponse: String
    ) {
        // All four full-screen formats share loadFullScreenAd; only the AdFormat differs, and it
        // picks the onAdSucceeded branch and tags the cache entry. options, timout and
        // loadingBidder are not passed on.
        loadFullScreenAd(
            context,
            adUnitId,
            crackleAdListener,
            network,
            bidder,
            priceBid,
            response,
            priceFloor,
            keyResponse,
            AdFormat.AO
        )
    }

    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceBid: Double,
        response: Any,
        options: Map<AdFormat, String>,
        timout: Long,
        loadingBidder: Bundle,
        priceFloor: Int,
        keyResponse: String
    ) {
        // Same path as app-open, tagged AdFormat.I so onAdSucceeded registers it under the
        // interstitial branch.
        loadFullScreenAd(
            context,
            adUnitId,
            crackleAdListener,
            network,
            bidder,
            priceBid,
            response,
            priceFloor,
            keyResponse,
            AdFormat.I
        )
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceBid: Double,
        response: Any,
        options: Map<AdFormat, String>,
        timout: Long,
        loadingBidder: Bundle,
        priceFloor: Int,
        keyResponse: String
    ) {
        // Tagged AdFormat.R; rewards are wired only at show time through the reward listener.
        loadFullScreenAd(
            context,
            adUnitId,
            crackleAdListener,
            network,
            bidder,
            priceBid,
            response,
            priceFloor,
            keyResponse,
            AdFormat.R
        )
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceBid: Double,
        response: Any,
        options: Map<AdFormat, String>,
        timout: Long,
        loadingBidder: Bundle,
        priceFloor: Int,
        keyResponse: String
    ) {
        loadFullScreenAd(
            context,
            adUnitId,
            crackleAdListener,
            network,
            bidder,
            priceBid,
            response,
            priceFloor,
            keyResponse,
            AdFormat.RI
        )
    }

    /**
     * options, timout, loadingBidder and imageKey are dropped. With isAdaptive false, adFormat
     * must hold at least one entry, since adFormat[0] is read and an empty list would throw.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceBid: Double,
        response: Any,
        options: Map<AdFormat, String>,
        timout: Long,
        loadingBidder: Bundle,
        priceFloor: Int,
        isAdaptive: Boolean,
        keyResponse: String,
        imageKey: String
    ) {
        // Adaptive requests fall back to a standard banner format
        loadBannerAd(
            context,
            adUnitId,
            if (isAdaptive) AdFormat.B() else adFormat[0],
            crackleAdViewAdListener,
            network,
            bidder,
            priceBid,
            response,
            priceFloor,
            keyResponse
        )
    }

    /**
     * Routed through the same private banner loader as loadBannerAd; adChoicesKey, imageKey and
     * the timing arguments are not used.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceBid: Double,
        response: Any,
        options: Map<AdFormat, String>,
        timout: Long,
        loadingBidder: Bundle,
        priceFloor: Int,
        isAdaptive: Boolean,
        keyResponse: String,
        imageKey: String,
        adChoicesKey: String
    ) {
        // Adaptive requests fall back to a standard unified banner format
        loadBannerAd(
            context,
            adUnitId,
            if (isAdaptive) AdFormat.U() else adFormat[0],
            crackleAdViewAdListener,
            network,
            bidder,
            priceBid,
            response,
            priceFloor,
            keyResponse
        )
    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceBid: Double,
        response: Any,
        timout: Long,
        loadingBidder: Bundle,
        priceFloor: Int,
        keyResponse: String,
        imageKey: String
    ) {

    }

    override fun registerWebView(webView: WebView) {

    }

    /**
     * The bidder lambda is not used when showing; the priceFloor argument is passed to
     * showFullScreenAd as its ttl, and no reward listener is supplied.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceFloor: Int
    ) {
        showFullScreenAd(activity, ad, crackleAdListener, null, network, priceFloor)
    }

    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceFloor: Int
    ) {
        showFullScreenAd(activity, ad, crackleAdListener, null, network, priceFloor)
    }

    /**
     * Unlike the interstitial and app-open variants, passes the reward listener through so the
     * WebView or RTB rewarded path can report rewards.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceFloor: Int
    ) {
        showFullScreenAd(activity, ad, crackleAdListener, crackleUserRewardListener, network, priceFloor)
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceFloor: Int
    ) {
        showFullScreenAd(activity, ad, crackleAdListener, crackleUserRewardListener, network, priceFloor)
    }

    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        return FrameLayout(context)
    }

    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        return FrameLayout(context)
    }

    override fun destroyAppOpenAd(ad: Any) {}
    override fun destroyInterstitialAd(ad: Any) {}
    override fun destroyRewardedAd(ad: Any) {}
    override fun destroyRewardedInterstitialAd(ad: Any) {}
    /**
     * Tears down a banner object of any supported kind; all work is posted to the main thread and
     * any exception is reported rather than thrown.
     */
    override fun destroyBannerAd(any: Any) {
        fun cleanup() {
            try {
                // Offered every banner object first, whatever its type, before the type checks
                // below.
                mrecSSPInterface?.destroyVideo(any)
                // An RTB video MREC is released through its own destroy, and the return ends
                // cleanup so the ViewGroup branch is skipped.
                if (any is CrackleRtbMrecVideo) {
                    any.destroy()
                    return
                }
                // Banners from onAdSucceeded are FrameLayout wrappers whose child 0 is the ad
                // view, so for HTML banners that child is the WebView destroyed here; an ImageView
                // child is only removed.
                if (any is ViewGroup) {
                    val webView = any.getChildAt(0) as? WebView
                    webView?.apply {
                        destroy()
                    }
                    any.removeAllViews()
                }
            } catch (t: Throwable) {
                MediationManager.reportSspException(
                    t.stackTraceToString(),
                    "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=${adapterVersion}"
                )
            }
        }
        // Posted to the main thread because WebView.destroy and view-hierarchy changes must run
        // there, while callers may be on any thread.
        TaskExecutor.runOnMainThread {
            cleanup()
        }
    }
    override fun destroyNativeAd(ad: CrackleNativeAd) {}

    override fun setAppVolume(context: Context, volume: Double) {

    }

    /**
     * Dispatches one banner request on response[3]; each path either reaches onAdSucceeded or
     * calls onAdFailedToLoad with the internal error.
     */
    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        size: AdFormat,
        listener: CrackleAdViewAdListener,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceBid: Double,
        response: Any,
        priceFloor: Int,
        keyResponse: String
    ) {
        // Requires a list of at least six entries because the code "1" path reads index 4 for the
        // base URL and checkWebViewContent reads index 5; anything else fails at once.
        if (response is List<*> && response.size >= 6) {
        // Code "0" treats adUnitId as an image URL, fetched and decoded off the main thread.
        if ((response[3] == "0")) {
            TaskExecutor.runBackgroundTask {
                try {
                    val bannerImageView = ImageView(context)
                    // The stream is closed by use even if decoding throws; decodeStream returns
                    // null for data it cannot decode, which leads to the failure branch.
                    val bitmap = URL(adUnitId).openStream().use { BitmapFactory.decodeStream(it) }
                    if (bitmap != null) {
                        // Only the bitmap assignment is posted to the main thread; registration in
                        // onAdSucceeded proceeds right away on the background thread.
                        TaskExecutor.runOnMainThread {
                            bannerImageView.setImageBitmap(bitmap)
                        }
                        onAdSucceeded(
                            context,
                            bannerImageView,
                            size,
                            listener,
                            null,
                            network,
                            bidder,
                            priceBid,
                            response,
                            priceFloor,
                            keyResponse
                        )
                    } else {
                        listener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                } catch (t: Throwable) {
                    MediationManager.reportSspException(
                        t.stackTraceToString(),
                        "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=${adapterVersion}"
                    )
                    listener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }
        } else if ((response[3] == "1")) {
            // Code "1" renders adUnitId as HTML. The coroutine runs on Main because the WebView
            // must be created and driven there, and it lives in the process-wide lifecycle scope
            // rather than any activity's.
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
                try {
                    val bannerWebView = initializeWebView(
                        context,
                        response,
                        viewListener = listener,
                    )
                    // adUnitId holds the ad markup, wrapped by scriptToHtml; response[4] becomes
                    // the base URL, with an empty value mapped to null so the WebView uses its
                    // default origin.
                    bannerWebView.loadDataWithBaseURL(
                        (response.getOrNull(4) ?: "").toString().let { if (it.isEmpty()) null else it },
                        scriptToHtml(adUnitId),
                        "text/html",
                        "UTF-8",
                        null
                    )
                    // Suspends without blocking the main thread, giving the page 500 ms to render
                    // before the first fragment check; later checks are scheduled by
                    // checkWebViewContent itself.
                    delay(500)
                    checkWebViewContent(
                        context,
                        bannerWebView,
                        size,
                        adUnitId,
                        listener,
                        null,
                        network,
                        bidder,
                        priceBid,
                        response,
                        priceFloor,
                        keyResponse
                    )
                } catch (t: Throwable) {
                    MediationManager.reportSspException(
                        t.stackTraceToString(),
                        "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=${adapterVersion}"
                    )
                    listener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }
        } else if ((response[3] == "2")) {
            // Code "2" is left entirely to BannerHtmlLoader on the IO dispatcher; nothing in this
            // method reports success or failure for it.
            ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                BannerHtmlLoader(
                    adUnitId,
                    this@ZZS13,
                    listener,
                    context,
                    network,
                    priceBid,
                    priceFloor,
                    keyResponse,
                    bidder
                ).run()
            }
        } else if ((response[3] == "3")) {
            TaskExecutor.runBackgroundTask {
                try {
                    // Video is offered only for the RB and RU formats, which getBannerSize maps to
                    // 300x250, and only after init stored a delegate; any other size fails at
                    // once.
                    if (size in listOf(
                            AdFormat.RB,
                            AdFormat.RU
                        ) && mrecSSPInterface != null
                    ) {
                        // Carries everything onAdSucceeded needs, so the delegate's asynchronous
                        // result can complete registration without further state in this class.
                        val callback = VideoLoadCallback(
                            priceBid,
                            context,
                            this@ZZS13,
                            size,
                            priceFloor,
                            keyResponse,
                            bidder,
                            listener,
                            network
                        )
                        mrecSSPInterface?.loadVideo(context, adUnitId, size, callback)
                    } else {
                        listener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                } catch (t: Throwable) {
                    MediationManager.reportSspException(
                        t.stackTraceToString(),
                        "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=${adapterVersion}"
                    )
                    listener.onAdFailedToLoad(getInternalErrorMsg())
                }
            }
        } else if ((response[3] == "4")) {
            // Code "4" needs a non-empty adUnitId, passed first to VastLoader.load, and a non-null
            // response[1]; response[0] and response[1] are passed on as strings.
            if (adUnitId.isNotEmpty() && response[1] != null) {
                TaskExecutor.runOnMainThread {
                    try {
                        VastLoader(context).load(
                            adUnitId,
                            NetworkLoadCallback(
                                this@ZZS13,
                                size,
                                priceBid,
                                context,
                                priceFloor,
                                keyResponse,
                                bidder,
                                listener
                            ),
                            response[0].toString(), response[1].toString()
                        )
                    } catch (t: Throwable) {
                        MediationManager.reportSspException(
                            t.stackTraceToString(),
                            "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=${adapterVersion}"
                        )
                        listener.onAdFailedToLoad(getInternalErrorMsg())
                    }
                }
            } else {
                // The rejected request is reported with its ad unit and the whole response list
                // before the listener is failed.
                MediationManager.reportSspException(
                    "banner ad unit Id = $adUnitId, d = ${response}",
                    "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=${adapterVersion}"
                )
                listener.onAdFailedToLoad(getInternalErrorMsg())
            }
        } else {
            // Any code other than "0" to "4", including a non-string value, fails the load.
            listener.onAdFailedToLoad(getInternalErrorMsg())
        }
        } else {
        listener.onAdFailedToLoad(getInternalErrorMsg())
    }
    }

    /**
     * Registers a loaded ad with MediationManager and notifies whichever listener is non-null; the
     * shape of the cache entry depends on the format.
     */
    internal fun onAdSucceeded(
        context: Context,
        view: View,
        size: AdFormat,
        viewListener: CrackleAdViewAdListener?,
        listener: CrackleAdListener?,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceBid: Double,
        response: Any,
        priceFloor: Int,
        keyResponse: String
    ) {
        try {
            // Handle banner and unified banner ads
            if (size is AdFormat.B ||
                size is AdFormat.U ||
                size is AdFormat.AB ||
                size is AdFormat.AU ||
                size is AdFormat.CB ||
                size is AdFormat.CU ||
                size is AdFormat.LB ||
                size is AdFormat.LU ||
                size == AdFormat.RB ||
                size == AdFormat.RU ||
                size == AdFormat.LeB ||
                size == AdFormat.LeU
            ) {
                // Sizes are in dp and converted for the wrapper, e.g. RB gives 300x250 dp, which
                // at density 2.0 is 600x500 px, centered in its parent.
                val adSize = getBannerSize(size)
                val adParentLayout = FrameLayout(context)
                adParentLayout.layoutParams = FrameLayout.LayoutParams(
                    dpToPx(context, adSize.first.toFloat()),
                    dpToPx(context, adSize.second.toFloat()),
                    Gravity.CENTER
                )
                adParentLayout.removeAllViews()
                adParentLayout.addView(view)
                // Attached to the wrapper's view tree, so it is called before each draw of the
                // wrapper; it receives the network callback, which this method never calls itself.
                val preDrawListener = PreDrawListener(
                    view,
                    adParentLayout,
                    network,
                    response as List<*>,
                    this,
                    viewListener,
                    context
                )
                adParentLayout.viewTreeObserver?.addOnPreDrawListener(preDrawListener)
                val ad = CrackleAd(priceBid, adSize.first, adSize.second)
                // A banner cache entry is a one-element list holding the wrapper; a non-positive
                // priceFloor falls back to 55 here, versus 230 for the full-screen formats.
                MediationManager.addLoadedAd(
                    context.applicationContext,
                    name,
                    size,
                    listOf(adParentLayout),
                    if (priceFloor > 0) priceFloor else 55,
                    keyResponse,
                    ad,
                    ""
                )
                // The bidder receives priceBid divided by 1000, e.g. 2500.0 becomes 2.5, while
                // onAdLoaded gets the unscaled value.
                bidder.invoke(priceBid / 1000)
                viewListener?.onAdLoaded(priceBid)
            } else if (size is AdFormat.I) {
                val ad = CrackleAd(priceBid, 0, 0)
                // Full-screen entries pair the ad view with the delivery code from response[3];
                // showFullScreenAd later reads that code as its second element to choose how to
                // show.
                MediationManager.addLoadedAd(
                    context.applicationContext,
                    name,
                    size,
                    listOf(view, (response as List<*>)[3]),
                    if (priceFloor > 0) priceFloor else 230,
                    keyResponse,
                    ad,
                    ""
                )
                bidder.invoke(priceBid / 1000)
                listener?.onAdLoaded(priceBid)
            } else if (size is AdFormat.R ||
                size is AdFormat.RI
            ) {
                val ad = CrackleAd(priceBid, 0, 0)
                MediationManager.addLoadedAd(
                    context.applicationContext,
                    name,
                    size,
                    listOf(view, (response as List<*>)[3]),
                    if (priceFloor > 0) priceFloor else 230,
                    keyResponse,
                    ad,
                    ""
                )
                bidder.invoke(priceBid / 1000)
                listener?.onAdLoaded(priceBid)
            } else if (size is AdFormat.AO) {
                val ad = CrackleAd(priceBid, 0, 0)
                MediationManager.addLoadedAd(
                    context.applicationContext,
                    name,
                    size,
                    listOf(view, (response as List<*>)[3]),
                    if (priceFloor > 0) priceFloor else 230,
                    keyResponse,
                    ad,
                    ""
                )
                bidder.invoke(priceBid / 1000)
                listener?.onAdLoaded(priceBid)
            } else {
                // A format matching none of the branches yields no-fill on whichever listener is
                // non-null.
                viewListener?.onAdFailedToLoad(AdErrors.noFill)
                listener?.onAdFailedToLoad(AdErrors.noFill)
            }
        } catch (t: Throwable) {
            // Any exception here, including a failed cast of response to a list, is reported to
            // MediationManager.
            MediationManager.reportSspException(
                t.stackTraceToString(),
                "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=${adapterVersion}"
            )
        }
    }

    /**
     * Hands the impression URL string to PingTask on the IO dispatcher; the call returns at once
     * and the outcome is not passed back to the caller.
     */
    fun firePings(impressonUrls: String) {
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            PingTask(impressonUrls).run()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initializeWebView(
        context: Context,
        response: List<*>,
        viewListener: CrackleAdViewAdListener? = null,
        listener: CrackleAdListener? = null,
    ): WebView {
        // Created outside the try, so a failure while applying settings still returns the WebView,
        // but without the custom clients if the failure came first.
        val adWebView = WebView(context)
        try {
            adWebView.apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Skips the HTTP cache, so every load fetches the ad's resources again.
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.allowContentAccess = false
                settings.setSupportZoom(false)
                settings.builtInZoomControls = false
                settings.displayZoomControls = false
                isScrollContainer = false
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = View.OVER_SCROLL_NEVER
                // Hardware layer rendering for the ad content; scroll bars, overscroll and zoom
                // are all disabled above so the ad behaves as a fixed panel.
                setLayerType(View.LAYER_TYPE_HARDWARE, null)

                // Receives both listener kinds, but each call site passes only one: banner loads
                // pass viewListener, full-screen loads pass listener.
                webViewClient = AdWebViewClient(
                    viewListener,
                    response,
                    context,
                    listener,
                    this@ZZS13
                )
                webChromeClient = WebChromeClient()
            }
        } catch (t: Throwable) {
            MediationManager.reportSspException(
                t.stackTraceToString(),
                "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=${adapterVersion}"
            )
        }
        return adWebView
    }

    /**
     * Rounds to the nearest pixel, e.g. 50 dp at density 2.75 gives 137.5 + 0.5 = 138.
     */
    fun dpToPx(context: Context, dp: Float): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * B, U, AB and AU are matched by type because callers build fresh instances such as
     * AdFormat.B(); RB, RU, LeB and LeU are matched by equality. Unmatched formats, including CB
     * and CU, get 320x50.
     */
    fun getBannerSize(adFormat: AdFormat): Pair<Int, Int> {
        return when {                                                             //320 x 50
            adFormat is AdFormat.B ||
                    adFormat is AdFormat.U ||
                    adFormat is AdFormat.AB ||
                    adFormat is AdFormat.AU -> {
                Pair(320, 50)
            }                                                                      //320 x 100
            adFormat is AdFormat.LB ||
                    adFormat is AdFormat.LU -> {
                Pair(320, 100)
            }                                                                      //300 x 250
            adFormat == AdFormat.RB ||
                    adFormat == AdFormat.RU -> {
                Pair(300, 250)
            }                                                                      //728 x 90
            adFormat == AdFormat.LeB ||
                    adFormat == AdFormat.LeU -> {
                Pair(728, 90)
            }

            else -> {
                Pair(320, 50)
            }
        }
    }

    /**
     * Full-screen counterpart of the banner loader; only codes "1" and "2" are supported, and
     * every other code or a list of fewer than six entries fails the load.
     */
    private fun loadFullScreenAd(
        context: Context,
        adUnitId: String,
        listener: CrackleAdListener,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceBid: Double,
        response: Any,
        priceFloor: Int,
        keyResponse: String,
        size: AdFormat
    ) {
        if (response is List<*>) {
            if (response.size >= 6) {
                // Same WebView rendering and base URL rule as the banner code "1" path, but
                // reporting through the full-screen listener.
                if (response[3] == "1") {
                    ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.Main) {
                        try {
                            val adWebView = initializeWebView(
                                context,
                                response,
                                listener = listener,
                            )
                            adWebView.loadDataWithBaseURL(
                                (response.getOrNull(4) ?: "").toString()
                                    .let { if (it.isEmpty()) null else it },
                                scriptToHtml(adUnitId),
                                "text/html",
                                "UTF-8",
                                null
                            )

                            delay(500)
                            checkWebViewContent(
                                context,
                                adWebView,
                                size,
                                adUnitId,
                                null,
                                listener,
                                network,
                                bidder,
                                priceBid,
                                response,
                                priceFloor,
                                keyResponse
                            )
                        } catch (t: Throwable) {
                            MediationManager.reportSspException(
                                t.stackTraceToString(),
                                "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=${adapterVersion}"
                            )
                            listener.onAdFailedToLoad(getInternalErrorMsg())
                        }
                    }
                } else if (response[3] == "2") {
                    // Code "2" is handed to FullScreenHtmlLoader on the IO dispatcher, which
                    // unlike the banner loader also receives the size and the response list.
                    ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
                        FullScreenHtmlLoader(
                            adUnitId,
                            this@ZZS13,
                            listener,
                            size,
                            context,
                            priceBid,
                            response,
                            priceFloor,
                            keyResponse,
                            bidder,
                        ).run()
                    }
                } else {
                    listener.onAdFailedToLoad(getInternalErrorMsg())
                }
            } else {
                listener.onAdFailedToLoad(getInternalErrorMsg())
            }
        } else {
            listener.onAdFailedToLoad(getInternalErrorMsg())
        }
    }

    /**
     * Confirms an HTML ad rendered by checking the live page for expected fragments, retrying
     * every 500 ms; attempt starts at 1, so up to nine checks run before no-fill, the last roughly
     * 4.5 s after load.
     */
    private fun checkWebViewContent(
        context: Context,
        adLow: WebView,
        size: AdFormat,
        adUnitId: String,
        viewListener : CrackleAdViewAdListener?,
        listener : CrackleAdListener?,
        network: () -> Unit,
        bidder: (Double) -> Unit,
        priceBid: Double,
        response: Any,
        priceFloor: Int,
        keyResponse: String,
        attempt: Int = 1
    ) {
        try {
            // evaluateJavascript returns the page as a JSON-encoded string, so angle brackets,
            // slashes and quotes arrive escaped and are unescaped below; a null result becomes an
            // empty string.
            adLow.evaluateJavascript("(function() { return document.documentElement.outerHTML; })();") { htmlContent ->
                val fullHtml = htmlContent
                    ?.replace("\\u003C", "<")
                    ?.replace("\\u003E", ">")
                    ?.replace("\\/", "/")
                    ?.replace("\\\"", "\"") ?: ""

                // response[5] holds the expected fragments separated by ~~~ and escaped the same
                // way, so both sides are unescaped alike before comparing.
                val stringList = ((response as List<*>)[5]) as String
                val chunkList = stringList
                    .replace("\\u003C", "<")
                    .replace("\\u003E", ">")
                    .replace("\\/", "/")
                    .replace("\\\"", "\"")
                    .split("~~~")

                // Every fragment must appear, e.g. "a~~~b" splits into a and b and the page needs
                // both; one missing fragment counts as not rendered yet.
                val hasChunks = chunkList.all { chunk ->
                    fullHtml.contains(chunk)
                }

                if (hasChunks) {
                    onAdSucceeded(context, adLow, size, viewListener, listener, network, bidder, priceBid, response, priceFloor, keyResponse)
                } else {
                    // Poll again until every expected chunk has rendered, giving up after the 8th attempt
                    if (attempt <= 8) {
                        TaskExecutor.runOnMainThreadWithDelayed({
                            checkWebViewContent(
                                context,attempt = attempt + 1, adLow = adLow, size = size,
                                adUnitId = adUnitId, viewListener = viewListener, listener = listener,
                                network = network, bidder = bidder, priceBid = priceBid,
                                response = response, priceFloor = priceFloor, keyResponse = keyResponse
                            )
                        }, 500)
                    } else {
                        // After the last retry the WebView is destroyed and the non-null listener
                        // gets no-fill.
                        adLow.destroy()
                        viewListener?.onAdFailedToLoad(AdErrors.noFill)
                        listener?.onAdFailedToLoad(AdErrors.noFill)
                    }
                }
            }
        } catch (t: Throwable) {
            MediationManager.reportSspException(
                t.stackTraceToString(),
                "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=${adapterVersion}"
            )
        }
    }

    /**
     * Shows a cached full-screen ad, expecting a list whose first element is the ad object and
     * whose second is the delivery code, the shape onAdSucceeded stores for full-screen formats.
     */
    private fun showFullScreenAd(
        activity: Activity,
        response: Any,
        listener: CrackleAdListener,
        rewardListener: CrackleUserRewardListener?,
        network: () -> Unit,
        ttl: Int
    ) {
        if (response is List<*> && (response.size >= 2)) {
            try {
                val platform = response[1]
                if (platform == "1") {
                    // A WebView is passed to MediationManager both as the view to show and as the
                    // cleanup object; ttl becomes the display duration in seconds.
                    if (response[0] is WebView) {
                        MediationManager.showFullScreenAd(
                            activity,
                            name,
                            response[0] as ViewGroup,
                            crackleAdListener = listener,
                            crackleAdDurationInSec = ttl,
                            crackleAdCleanup = response[0],
                            crackleUserRewardListener = rewardListener
                        )
                    } else {
                        listener.onAdFailedToShow(getInternalErrorMsg())
                    }
                } else if (platform == "2") {
                    // Code "2" expects an RTB ad object; the listener is set right before showing,
                    // so callbacks reach this call's listener along with the adapter and network
                    // callback.
                    if (response[0] is CrackleRtbInterstitialAd) {
                        val rtbAd = response[0] as CrackleRtbInterstitialAd
                        rtbAd.setListener(
                            RtbInterstitialListener(
                                listener,
                                this@ZZS13,
                                network
                            )
                        )
                        // An RTB ad that is not ready is reported as a show failure instead of
                        // being shown.
                        if (rtbAd.isReady()) {
                            rtbAd.show(activity)
                        } else {
                            listener.onAdFailedToShow(getInternalErrorMsg())
                        }
                    } else if (response[0] is CrackleRtbRewardedAd) {
                        // Same flow as the interstitial case, with the reward listener added so
                        // the RTB rewarded callbacks can pass rewards on.
                        val rtbAd = response[0] as CrackleRtbRewardedAd
                        rtbAd.setListener(
                            RtbRewardedListener(
                                listener,
                                this@ZZS13,
                                network,
                                rewardListener
                            )
                        )
                        if (rtbAd.isReady()) {
                            rtbAd.show(activity)
                        } else {
                            listener.onAdFailedToShow(getInternalErrorMsg())
                        }
                    } else {
                        listener.onAdFailedToShow(getInternalErrorMsg())
                    }
                } else {
                    listener.onAdFailedToShow(getInternalErrorMsg())
                }
            } catch (t: Throwable) {
                MediationManager.reportSspException(
                    t.stackTraceToString(),
                    "ssp=s13&core=1.2.4&sv=${sdkVersion}&av=${adapterVersion}"
                )
                // Any exception during dispatch, such as a failed cast, ends as a show failure
                // after being reported.
                listener.onAdFailedToShow(getInternalErrorMsg())
            }

        } else {
            listener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    /**
     * Puts the markup directly after head with no body element, so the HTML parser builds the body
     * around it; zero margin and padding keep the ad flush with the WebView edges. trimIndent runs
     * after $script is substituted, so a multi-line script's own indentation counts toward the
     * common indent.
     */
    private fun scriptToHtml(script: String) = """
            <!DOCTYPE html>
            <html>
                <head>
                    <style>
                        html, body {
                            margin: 0;
                            padding: 0;
                        }
                    </style>
                </head>
              $script
            </html>
        """.trimIndent()

    /**
     * Builds a new AdsError with code -1 on every call; it is the failure value used by every load
     * and show path in this class except the no-fill cases.
     */
    fun getInternalErrorMsg(): AdsError {
        return AdsError(
            -1,
            "Internal Error"
        )
    }
}
