/*
 * Adapts one RTB ad SDK to the mediation SSP interface. It starts the SDK off the main thread,
 * then loads banner, interstitial, app-open, rewarded and rewarded-interstitial ads, and later
 * shows whatever object a load produced. Each load builds an SDK ad object, maps a default ad unit
 * name onto the app package, attaches a load listener that holds the caller's listener, and starts
 * the request. Each show checks the object's type and readiness, swaps in a show listener, then
 * displays it. Rewarded-style loads also request one interstitial per I-keyed floor mapping entry,
 * and all of those requests share one countdown and flag. Load and show catch blocks report to
 * MediationManager and answer the caller with one generic error; native loading and bidding have
 * empty bodies.
 */
package tech.jalvalor.s10

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.Keep

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSettings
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
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd

/**
 * Holds no fields of its own besides the shared companion instance. Each load keeps its counters,
 * flags and token holder in locals and listeners, so concurrent loads never share that state.
 */
@Keep
class ZZS10 : SSP {
    /**
     * The name forms the ssp=s<name> part of every report tag built in this class, so changing it
     * changes the tag on every report.
     */
    override fun getName(): String = "10"
    override fun getSdkVersion(): String = "2.2.18"
    override fun getAdapterVersion(): String = "1.2.4.0"
    /**
     * True here, yet none of the load methods checks that init has finished before it builds SDK
     * ad objects.
     */
    override fun isInitRequired(): Boolean = true

    /**
     * Marker substrings: an incoming ad unit id containing one of them is replaced whole by the
     * marker, an underscore and the app package name. The interstitial marker serves both
     * interstitial and app-open loads.
     */
    companion object {
        private const val DEFAULT_REWARDED = "DefaultRewardedVideo"
        private const val DEFAULT_INTERSTITIAL = "DefaultInterstitial"
        private const val DEFAULT_BANNER = "DefaultBanner"
        /**
         * The one shared adapter object, exposed to Java callers as a static getter. Sharing it is
         * possible because the class keeps no per-load state.
         */
        @get:Keep
        @JvmStatic
        val instance = ZZS10()
    }

    /**
     * Builds a new AdsError with code -1 on each call. Every load and show failure in this class
     * answers with this same error, so the specific cause reaches only the exception report.
     */
    fun getInternalErrorMsg(): AdsError = AdsError(-1, "Internal Error")

    override fun canSetFloorPriceProgrammatically() = true
    /**
     * Formats tested with is match any instance of that class, while RB, RU, LeB and LeU are
     * compared with ==, so only values equal to those exact objects pass. The accepted set is the
     * same as the named branches of toCrackleRtbAdSize.
     */
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean = adFormat is AdFormat.B || adFormat is AdFormat.U || adFormat is AdFormat.LB || adFormat is AdFormat.LU || adFormat == AdFormat.RB || adFormat == AdFormat.RU || adFormat is AdFormat.AB || adFormat is AdFormat.AU || adFormat == AdFormat.LeB || adFormat == AdFormat.LeU
    override fun isInterstitialSupported(): Boolean = true
    override fun isRewardedSupported(): Boolean = true
    override fun isRewardedInterstitialSupported(): Boolean = true
    override fun isAppOpenSupported(): Boolean = true
    override fun isNativeAdSupported(): Boolean = false
    override fun isCompatibleWithPublisher(): Boolean = true
    override fun isBidSupported(): Boolean = false
    override fun isCachingSupported(): Boolean = false
    override fun isAdAttributionEnabled() = false
    /**
     * List.contains compares by equality, so only values equal to R or RI return true.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean = listOf(AdFormat.R, AdFormat.RI).contains(adFormat)
    override fun canPassKeyValueInReporting() = 0

    /**
     * Returns, for one format, the sizes the banner view may accept. The format's own size comes
     * first, the alternatives follow, and every branch ends with a 300x50 custom size.
     */
    private fun toCrackleRtbAdSize(adFormat: AdFormat): List<AdSize> {
        return if (adFormat is AdFormat.B || adFormat is AdFormat.U || adFormat is AdFormat.AB || adFormat is AdFormat.AU) {
            listOf(
                AdSize.BANNER,
                AdSize.CUSTOM(300, 50) // 300x50
            )
        } else if (adFormat is AdFormat.LB || adFormat is AdFormat.LU) {
            listOf(
                AdSize.LARGE,
                AdSize.BANNER,
                AdSize.CUSTOM(300, 100), // 300x100
                AdSize.CUSTOM(300, 50) // 300x50
            )
        } else if (adFormat == AdFormat.RB || adFormat == AdFormat.RU) {
            listOf(
                AdSize.RECTANGLE,
                AdSize.CUSTOM(300, 100), // 300x100
                AdSize.CUSTOM(300, 50) // 300x50
            )
        } else if (adFormat == AdFormat.LeB || adFormat == AdFormat.LeU) {
            listOf(
                AdSize.LEADERBOARD,
                AdSize.BANNER,
                AdSize.CUSTOM(300, 50) // 300x50
            )
        } else {
            listOf(
                AdSize.BANNER,
                AdSize.CUSTOM(300, 50) // 300x50
            )
        }
    }

    override fun setAppVolume(context: Context, volume: Double) {}
    override fun registerWebView(webView: WebView) {}

    /**
     * Runs SDK setup on a background task, using crackleId as the publisher id. onInitialized is
     * called only from the SDK's init completion callback. If setup throws, the throwable is
     * reported and onInitialized is never invoked from here.
     */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        onInitialized: () -> Unit
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                CrackleRtbSdk.apply {
                    setPubId(crackleId)
                    // The == true test treats both false and null as not a child user, so COPPA is
                    // then left unset. Both flags are set inside apply, before init is called on
                    // the same object.
                    if (CrackleSettings.isChildUser == true) {
                        setCoppa(1)
                    }
                }.init(context) { onInitialized() }
            } catch (t: Throwable) {
                // The report carries the stack trace plus a key=value tag built from getName and
                // getSdkVersion. The core and av parts of the tag are fixed literals.
                MediationManager.reportSspException(
                    t.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
            }
        }
    }

    /**
     * Runs on the main thread because it touches views. It accepts either the banner view itself
     * or a container whose first child is the banner. An as? cast that does not match yields null,
     * so destroy is skipped. A non-ViewGroup argument does nothing, and the first TextView child
     * is removed before destroy.
     */
    override fun destroyBannerAd(any: Any) {
        TaskExecutor.runOnMainThread {
            try {
                if (any is ViewGroup) {
                    any.removeAdAttribution()
                    (any.getChildAt(0) as? CrackleRtbBannerView?)?.destroy()
                    (any as? CrackleRtbBannerView?)?.destroy()
                }
            } catch (t: Throwable) {
                MediationManager.reportSspException(
                    t.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
            }
        }
    }

    /**
     * Forwards to the private loader; lastAutoRefreshDspAd, floorMapping and bundle are not passed
     * on. When enableNative is true, the format list is replaced by a single new B. The requested
     * sizes then become BANNER plus 300x50, whatever adFormat held.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        adapterAuctionCallback: () -> Unit,
        adapterAdCallback: (Double) -> Unit,
        floor: Double,
        lastAutoRefreshDspAd: Any,
        floorMapping: Map<AdFormat, String>,
        fetchTimeout: Long,
        bundle: Bundle,
        position: Int,
        enableNative: Boolean,
        creativeId: String,
        adToken: String,
    ) {
        loadBannerAd(
            context,
            adUnitId,
            if (enableNative) listOf(AdFormat.B()) else adFormat,
            crackleAdViewAdListener,
            adapterAuctionCallback,
            adapterAdCallback,
            floor,
            fetchTimeout,
            position,
            creativeId,
            adToken,
        )
    }

    /**
     * Forwards the same way as loadBannerAd, substituting U when enableNative is true. adId is not
     * forwarded, so the request is keyed by adUnitId alone.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        adapterAuctionCallback: () -> Unit,
        adapterAdCallback: (Double) -> Unit,
        floor: Double,
        lastAutoRefreshDspAd: Any,
        floorMapping: Map<AdFormat, String>,
        fetchTimeout: Long,
        bundle: Bundle,
        position: Int,
        enableNative: Boolean,
        creativeId: String,
        adId: String,
        adToken: String,
    ) {
        loadBannerAd(
            context,
            adUnitId,
            if (enableNative) listOf(AdFormat.U()) else adFormat,
            crackleAdViewAdListener,
            adapterAuctionCallback,
            adapterAdCallback,
            floor,
            fetchTimeout,
            position,
            creativeId,
            adToken,
        )
    }

    /**
     * Builds one banner view and starts its request on the main thread. The listener receives the
     * view, this adapter, the original format list, the position, the creative id and both
     * callbacks. This method answers the caller itself only when construction or the request call
     * throws, and then fires onAdFailedToLoad exactly once.
     */
    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        adapterAuctionCallback: () -> Unit,
        adapterAdCallback: (Double) -> Unit,
        floor: Double,
        fetchTimeout: Long,
        position: Int,
        creativeId: String,
        adToken: String,
    ) {
        TaskExecutor.runOnMainThread {
            try {
                // Shared, mutable holder handed to the banner listener
                val adTokenRef = Ref.ObjectRef<String>()
                adTokenRef.element = adToken
                val bannerView = CrackleRtbBannerView(context).apply {
                    // The default id rule, for example: an id containing DefaultBanner on package
                    // com.example.app becomes DefaultBanner_com.example.app.
                    adUnit = if (adUnitId.contains(DEFAULT_BANNER)) "${DEFAULT_BANNER}_${context.packageName}" else adUnitId
                    // Concatenates the per-format lists in order without removing repeats. For
                    // [LB, RB] the result is LARGE, BANNER, 300x100, 300x50, RECTANGLE, 300x100,
                    // 300x50, which is seven entries. An empty format list yields no sizes.
                    adSizes = adFormat.map { toCrackleRtbAdSize(it) }.flatten()
                    // The floor and listener are both set before loadAndShowAd, so the request
                    // uses this floor and its events reach this listener.
                    setFloorPrice(floor)
                    listener = BannerLoadListener(
                        crackleAdViewAdListener, adTokenRef,
                        adapterAuctionCallback, this, this@ZZS10, context,
                        adFormat,
                        position, creativeId,
                        adapterAdCallback,
                    )
                }
                // Called after apply has finished configuring the view. fetchTimeout is passed
                // through unchanged, in whatever unit the SDK expects.
                bannerView.loadAndShowAd(fetchTimeout)
            } catch (t: Throwable) {
                MediationManager.reportSspException(
                    t.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * On a background task, loads the main rewarded ad and also one interstitial per floorMapping
     * entry whose key is an I. These requests are not chained; each starts as soon as its object
     * is built. Every listener gets the same countDown, allAdRequested and caller listener.
     * Entries with any other key are reported and use up their count immediately.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        adapterAuctionCallback: () -> Unit,
        adapterAdCallback: (Double) -> Unit,
        floor: Double,
        lastAutoRefreshDspAd: Any,
        floorMapping: Map<AdFormat, String>,
        fetchTimeout: Long,
        bundle: Bundle,
        position: Int,
        creativeId: String,
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                // Starts false and is only read in this method. The listeners below receive this
                // same object.
                val allAdRequested = AtomicBoolean(false)
                // One slot for the rewarded ad plus one per mapped extra ad unit
                val countDown = AtomicInteger(floorMapping.size + 1)
                val sspAd = CrackleRtbRewardedAd(
                    if (adUnitId.contains(DEFAULT_REWARDED)) "${DEFAULT_REWARDED}_${context.packageName}" else adUnitId
                ).apply {
                    listener =
                        RewardedLoadListener(
                            countDown, allAdRequested, crackleAdListener,
                            context, this@ZZS10, this, position, creativeId,
                            adapterAdCallback,
                        )
                    // The load starts inside apply, right after the listener is attached. The
                    // listener receives the ad itself as this.
                    load(context, floor, fetchTimeout)
                }
                // Each I-keyed entry uses its value as the interstitial ad unit id exactly as
                // given, without the default id rule. It uses the same floor and timeout as the
                // main ad.
                floorMapping.forEach { floorMap ->
                    if (floorMap.key is AdFormat.I) {
                        val sspEntry = CrackleRtbInterstitialAd(floorMap.value)
                        sspEntry.listener =
                            RewardedEntryLoadListener(
                                countDown, allAdRequested, crackleAdListener,
                                context, this@ZZS10, sspEntry, position, creativeId,
                                adapterAdCallback,
                            )
                        sspEntry.load(context, floor, fetchTimeout)
                    } else {
                        MediationManager.reportSspException(
                            "UnknownAdFormatToShowInRewarded?key=${floorMap.key}",
                            "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                        )
                        if (countDown.decrementAndGet() == 0 && !allAdRequested.get()) {
                            crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                        }
                    }
                }
            } catch (t: Throwable) {
                MediationManager.reportSspException(
                    t.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                // A throw anywhere above ends with one failure callback, even if some requests
                // were already started.
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Follows the same flow as loadRewardedAd, with rewarded-interstitial listener types and its
     * own report key. The main ad is still a rewarded object, named by the rewarded default
     * marker.
     */
    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        adapterAuctionCallback: () -> Unit,
        adapterAdCallback: (Double) -> Unit,
        floor: Double,
        lastAutoRefreshDspAd: Any,
        floorMapping: Map<AdFormat, String>,
        fetchTimeout: Long,
        bundle: Bundle,
        position: Int,
        creativeId: String,
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                val allAdRequested = AtomicBoolean(false)
                // One slot for the rewarded ad plus one per mapped extra ad unit
                val countDown = AtomicInteger(floorMapping.size + 1)
                val sspAd = CrackleRtbRewardedAd(
                    if (adUnitId.contains(DEFAULT_REWARDED)) "${DEFAULT_REWARDED}_${context.packageName}" else adUnitId
                ).apply {
                    listener =
                        RewardedInterstitialLoadListener(
                            countDown, allAdRequested, crackleAdListener,
                            context, this@ZZS10, this, position, creativeId,
                            adapterAdCallback,
                        )
                    load(context, floor, fetchTimeout)
                }
                floorMapping.forEach { floorMap ->
                    if (floorMap.key is AdFormat.I) {
                        val sspEntry = CrackleRtbInterstitialAd(floorMap.value)
                        sspEntry.listener =
                            RewardedInterstitialEntryLoadListener(
                                countDown, allAdRequested, crackleAdListener,
                                context, this@ZZS10, sspEntry, position, creativeId,
                                adapterAdCallback,
                            )
                        sspEntry.load(context, floor, fetchTimeout)
                    } else {
                        MediationManager.reportSspException(
                            "UnknownAdFormatToShowInRewardedInterstitial?key=${floorMap.key}",
                            "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                        )
                        // Uses the same countdown rule as in loadRewardedAd: failure fires only
                        // when this decrement reaches 0 and allAdRequested is still false.
                        if (countDown.decrementAndGet() == 0 && !allAdRequested.get()) {
                            crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                        }
                    }
                }
            } catch (t: Throwable) {
                MediationManager.reportSspException(
                    t.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * On a background task, builds one interstitial using the default id rule, attaches a listener
     * holding the ad, this adapter, the position, the creative id and adapterAdCallback, then
     * starts loading. floorMapping is not used by this load.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        adapterAuctionCallback: () -> Unit,
        adapterAdCallback: (Double) -> Unit,
        floor: Double,
        lastAutoRefreshDspAd: Any,
        floorMapping: Map<AdFormat, String>,
        fetchTimeout: Long,
        bundle: Bundle,
        position: Int,
        creativeId: String,
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                CrackleRtbInterstitialAd(
                    if (adUnitId.contains(DEFAULT_INTERSTITIAL)) "${DEFAULT_INTERSTITIAL}_${context.packageName}" else adUnitId
                ).apply {
                    listener =
                        InterstitialLoadListener(
                            crackleAdListener,
                            context, this@ZZS10, this,
                            position,
                            creativeId,
                            adapterAdCallback,
                        )
                    load(context, floor, fetchTimeout)
                }
            } catch (t: Throwable) {
                MediationManager.reportSspException(
                    t.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Uses the same interstitial class and interstitial default marker as loadInterstitialAd; only
     * the listener type differs. showAppOpenAd accepts only that class.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        adapterAuctionCallback: () -> Unit,
        adapterAdCallback: (Double) -> Unit,
        floor: Double,
        lastAutoRefreshDspAd: Any,
        floorMapping: Map<AdFormat, String>,
        fetchTimeout: Long,
        bundle: Bundle,
        position: Int,
        creativeId: String,
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                CrackleRtbInterstitialAd(
                    if (adUnitId.contains(DEFAULT_INTERSTITIAL)) "${DEFAULT_INTERSTITIAL}_${context.packageName}" else adUnitId
                ).apply {
                    listener =
                        AppOpenLoadListener(
                            crackleAdListener,
                            context, this@ZZS10, this,
                            position,
                            creativeId,
                            adapterAdCallback,
                        )
                    load(context, floor, fetchTimeout)
                }
            } catch (t: Throwable) {
                MediationManager.reportSspException(
                    t.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        adapterAuctionCallback: () -> Unit,
        adapterAdCallback: (Double) -> Unit,
        floor: Double,
        lastAutoRefreshDspAd: Any,
        fetchTimeout: Long,
        bundle: Bundle,
        position: Int,
        creativeId: String,
        adToken: String,
    ) {
    }

    /**
     * Shows the ad only when it is an interstitial object reporting isReady. Overwriting its
     * listener property before show sends later events to a show listener that carries
     * adapterAuctionCallback. Any other object, or an ad that is not ready, is reported by its
     * string form and answered with onAdFailedToShow.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        adapterAuctionCallback: () -> Unit,
        adapterAdCallback: (Double) -> Unit,
        n: Int,
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                if (ad is CrackleRtbInterstitialAd && ad.isReady()) {
                    ad.listener =
                        InterstitialShowListener(crackleAdListener, this@ZZS10, adapterAuctionCallback)
                    ad.show(activity)
                } else {
                    MediationManager.reportSspException(
                        "ad=$ad",
                        "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                    )
                    crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
                }
            } catch (t: Throwable) {
                MediationManager.reportSspException(
                    t.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
            }
        }
    }

    /**
     * Accepts either kind of object the rewarded load creates. The main rewarded ad gets a
     * rewarded show listener. An interstitial loaded from a floorMapping entry gets a fallback
     * listener that also holds the reward listener. Readiness is checked before any listener is
     * replaced.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        adapterAuctionCallback: () -> Unit,
        adapterAdCallback: (Double) -> Unit,
        n: Int,
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                if (ad is CrackleRtbRewardedAd && ad.isReady()) {
                    ad.listener =
                        RewardedShowListener(
                            crackleAdListener,
                            this@ZZS10,
                            adapterAuctionCallback,
                            crackleUserRewardListener
                        )
                    ad.show(activity)
                } else if (ad is CrackleRtbInterstitialAd && ad.isReady()) {
                    ad.listener =
                        RewardedInterstitialFallbackShowListener(
                            crackleAdListener,
                            crackleUserRewardListener,
                            this@ZZS10,
                            adapterAuctionCallback,
                        )
                    ad.show(activity)
                } else {
                    MediationManager.reportSspException(
                        "ad=$ad",
                        "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                    )
                    crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
                }
            } catch (t: Throwable) {
                MediationManager.reportSspException(
                    t.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
            }
        }
    }

    /**
     * Uses the same type and readiness check as showInterstitialAd, with an app-open show listener
     * in place of the interstitial one.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        adapterAuctionCallback: () -> Unit,
        adapterAdCallback: (Double) -> Unit,
        n: Int,
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                if (ad is CrackleRtbInterstitialAd && ad.isReady()) {
                    ad.listener =
                        AppOpenShowListener(crackleAdListener, this@ZZS10, adapterAuctionCallback)
                    ad.show(activity)
                } else {
                    MediationManager.reportSspException(
                        "ad=$ad",
                        "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                    )
                    crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
                }
            } catch (t: Throwable) {
                MediationManager.reportSspException(
                    t.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
            }
        }
    }

    /**
     * Mirrors showRewardedAd, using the rewarded-interstitial show listener and its interstitial
     * fallback. Both of these listeners hold the reward listener.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        adapterAuctionCallback: () -> Unit,
        adapterAdCallback: (Double) -> Unit,
        n: Int,
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                if (ad is CrackleRtbRewardedAd && ad.isReady()) {
                    ad.listener =
                        RewardedInterstitialShowListener(
                            crackleAdListener,
                            this@ZZS10,
                            adapterAuctionCallback,
                            crackleUserRewardListener
                        )
                    ad.show(activity)
                } else if (ad is CrackleRtbInterstitialAd && ad.isReady()) {
                    ad.listener =
                        RewardedInterstitialRewardFallbackShowListener(
                            crackleAdListener,
                            crackleUserRewardListener,
                            this@ZZS10,
                            adapterAuctionCallback,
                        )
                    ad.show(activity)
                } else {
                    MediationManager.reportSspException(
                        "ad=$ad",
                        "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                    )
                    crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
                }
            } catch (t: Throwable) {
                MediationManager.reportSspException(
                    t.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
            }
        }
    }

    /**
     * Both native show methods return a new, empty FrameLayout built from the given context, and
     * neither reads the ad or its binder.
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder,
    ): ViewGroup = FrameLayout(context)

    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>,
    ): ViewGroup = FrameLayout(context)

    override fun destroyNativeAd(ad: CrackleNativeAd) {}

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floor: Double,
        floorMapping: Map<AdFormat, String>,
        enableMultiBidding: Boolean,
        keyValues: String,
        crackleInAppListener: InAppBidListener,
    ) {
    }

    override fun destroyInterstitialAd(ad: Any) {}
    override fun destroyRewardedAd(ad: Any) {}
    override fun destroyAppOpenAd(ad: Any) {}
    override fun destroyRewardedInterstitialAd(ad: Any) {}

    /**
     * Posts to the main thread a small round label showing dspName, placed at the bottom center of
     * this group. removeAdAttribution later finds the label only by its TextView type.
     */
    fun ViewGroup.addAdAttribution(context: Context, dspName: String) {
        TaskExecutor.runOnMainThread({
            try {
                val adAttribution = TextView(context).apply {
                    text = dspName
                    // The textSize property is in sp units, so the label follows the user's font
                    // scale.
                    textSize = 5f
                    setTextColor(0xFFFFFFFF.toInt())
                    // Elevation is given in pixels; it draws the label above siblings that sit at
                    // lower elevation.
                    elevation = 1.5f
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        // The alpha is 255 * 0.2 = 51.0, which toInt turns into 51, giving a black
                        // fill at about 20% opacity.
                        setColor(Color.argb((255 * 0.2).toInt(), 0, 0, 0))
                    }
                }
                // Converts 7 dp to pixels and truncates. At density 2.0 that is 14 px; at 1.5 it
                // is 10.5, which becomes 10.
                val adAttributionWidthHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    7f,
                    context.resources.displayMetrics
                ).toInt()
                // The gravity in these layout params applies when this group is a FrameLayout. The
                // label is added as the last child.
                addView(
                    adAttribution,
                    FrameLayout.LayoutParams(
                        adAttributionWidthHeight,
                        adAttributionWidthHeight,
                        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    )
                )
            } catch (t: Throwable) {
                MediationManager.reportSspException(t.stackTraceToString(), "ADD_AD_ATTR_EXCEPTION")
            }
        })
    }

    /**
     * Removes only the first TextView child it finds, whatever added it. The range is built once
     * from childCount, and removing a view shifts the later children down, so the loop stops right
     * after removeView. For children [banner, label], index 0 is skipped, index 1 is removed and
     * the loop ends.
     */
    private fun ViewGroup.removeAdAttribution() {
        TaskExecutor.runOnMainThread({
            try {
                for (i in 0 until childCount) {
                    val tv = getChildAt(i)
                    if (tv is TextView) {
                        removeView(tv)
                        break
                    }
                }
            } catch (t: Throwable) {
                // Reports under the same tag string that addAdAttribution uses.
                MediationManager.reportSspException(t.stackTraceToString(), "ADD_AD_ATTR_EXCEPTION")
            }
        })
    }
}
