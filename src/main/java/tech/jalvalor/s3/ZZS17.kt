/*
 * Adapts the Google Mobile Ads SDK to the SSP interface driven by MediationManager. It answers
 * capability queries, builds every ad request from a price and a targeting Bundle, and loads each
 * format. Each loaded object goes to MediationManager.addLoadedAd, and the show and destroy
 * methods later act on whatever object that cache hands back. Full-screen loads start one primary
 * request plus optional add-on requests keyed by AdFormat; these share an AtomicInteger of
 * outstanding loads and an AtomicBoolean that lets only the first native success call onAdLoaded.
 * Native results are wrapped by convertToCrackleNativeAd and drawn by showNativeAd, which both the
 * banner path and the full-screen show methods reuse. The load, show and destroy methods catch
 * Throwable and report the stack trace; where there is a listener or a view to return, they also
 * answer with the generic error or an empty FrameLayout.
 */
package tech.jalvalor.s3

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.Keep

import app.ads2.AdResponseReporter
import app.ads2.ErrorReporter
import app.ads2.LogMessageBuilder
import app.ads2.PaidEventReporter

import app.resources2.LayoutIds
import app.resources2.NativeViewIds


import kotlin.jvm.internal.Ref
import kotlin.math.ceil

import callbacks.ImpressionCallback
import callbacks.PaidEventCallback

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.admanager.AdManagerInterstitialLoadCallback
import tech.jalvalor.admanager.InterstitialInRewardedInterstitialLoadCallback
import tech.jalvalor.admanager.AdManagerRewardedLoadCallback
import tech.jalvalor.admanager.AdViewListener
import tech.jalvalor.admanager.AppOpenFullScreenCallback
import tech.jalvalor.admanager.AppOpenLoadCallback
import tech.jalvalor.admanager.CountingAdListener
import tech.jalvalor.admanager.CountingAdViewListener
import tech.jalvalor.admanager.CountingAdViewListenerAlt
import tech.jalvalor.admanager.ImpressionAdListener
import tech.jalvalor.admanager.InterstitialFullScreenCallback
import tech.jalvalor.admanager.InterstitialInRewardedContentCallback
import tech.jalvalor.admanager.RewardedContentCallback
import tech.jalvalor.admanager.RewardedFallbackFullScreenCallback
import tech.jalvalor.admanager.RewardedFullScreenCallback
import tech.jalvalor.admanager.RewardedInterstitialLoadCallback
import tech.jalvalor.admanager.RewardedInterstitialNativeAdListener
import tech.jalvalor.admanager.RewardedInterstitialRiLoadCallback
import tech.jalvalor.admanager.RewardedLoadCallback
import tech.jalvalor.admanager.RewardedNativeAdListener
import tech.jalvalor.admanager.UnifiedAdLoadListener
import tech.jalvalor.s14.ChildMediaView

/**
 * Holds no mutable fields. Every load call keeps its counters, flags and ad id in locals that its
 * callbacks capture, so concurrent loads on the one shared instance do not share state.
 */
@Keep
class ZZS17 : SSP {

    @Keep
    companion object {
        /**
         * The load and show methods pass this same object on as this@ZZS17 to the SDK load and
         * full-screen callbacks.
         */
        @Keep
        val instance: ZZS17 = ZZS17()
    }

    /**
     * Copies the native ad's assets into a CrackleNativeAd that keeps the original NativeAd in its
     * ad field. destroyNativeAd, showNativeAd and showMaxNativeAd later recover it with an is
     * NativeAd check. The name field is getName(), tying the wrapper to this adapter.
     */
    private fun convertToCrackleNativeAd(nativeAd: NativeAd, context: Context): CrackleNativeAd {
        // A fresh MediaView is built for every conversion and fed the ad's media content. It is a
        // different view from the MediaView that showNativeAd creates for display.
        val mediaView1 = MediaView(context)
        mediaView1.mediaContent = nativeAd.mediaContent
        // Only the first image is used; an empty images list yields null for both the main image
        // URI and drawable. A missing icon gives null icon fields rather than an exception, and
        // hasVideoContent is null when mediaContent is null.
        return CrackleNativeAd(
            ad = nativeAd,
            name = getName(),
            headline = nativeAd.headline,
            body = nativeAd.body,
            callToAction = nativeAd.callToAction,
            starRating = nativeAd.starRating,
            store = nativeAd.store,
            advertiser = nativeAd.advertiser,
            iconUri = nativeAd.icon?.uri,
            iconDrawable = nativeAd.icon?.drawable,
            mainImageUri = nativeAd.images.let { if (it.size > 0) it[0] else null }?.uri,
            mainImageDrawable = nativeAd.images.let { if (it.size > 0) it[0] else null }?.drawable,
            media = mediaView1,
            hasVideoContent = nativeAd.mediaContent?.hasVideoContent()
        )
    }

    /**
     * A getter, so each access builds a new AdsError with code -1. Every failure this class
     * reports directly to a listener uses this one generic error, never the SDK's own error.
     */
    private val internalErrorMsg: AdsError
        get() = AdsError(-1, "Internal Error")

    /**
     * Converts dp to pixels, rounding half up by adding 0.5 before truncating. At density 2.75,
     * 50dp gives 137.5 + 0.5 = 138, and 320dp gives 880.5, truncated to 880.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Maps one AdFormat to the sizes an ad view request will accept; loadBannerAd and
     * loadUnifiedAd concatenate these lists across their whole format list. B and U accept 2
     * sizes, LB and LU 4, RB and RU 5, and LeB and LeU only LEADERBOARD. CB and CU give one size
     * from their w and h, AB and AU take the result of adaptiveSizes, and any other format falls
     * back to BANNER alone.
     */
    private fun toAdManagerAdSize(adSizeEnum: AdFormat, context: Context): List<AdSize> {
        return when (adSizeEnum) {
            is AdFormat.B, is AdFormat.U -> {
                // AdSize takes width and height in dp, so this is a 300 by 50 dp slot listed next
                // to the 320-wide BANNER.
                val customBannerSize = AdSize(300, 50)
                listOf(AdSize.BANNER, customBannerSize)
            }
            is AdFormat.LB, is AdFormat.LU -> {
                val customBannerSize = AdSize(300, 50)
                val customBannerSize1 = AdSize(300, 100)
                listOf(AdSize.LARGE_BANNER, AdSize.BANNER, customBannerSize, customBannerSize1)
            }
            // This branch accepts the medium rectangle and both banner heights, so a fill can come
            // back 50, 100 or 250 dp tall. The load callbacks therefore record the served size
            // from adView.adSize rather than assuming one.
            AdFormat.RB, AdFormat.RU -> {
                val customBannerSize = AdSize(300, 50)
                val customBannerSize1 = AdSize(300, 100)
                listOf(
                    AdSize.MEDIUM_RECTANGLE, AdSize.BANNER, AdSize.LARGE_BANNER, customBannerSize, customBannerSize1
                )
            }
            AdFormat.LeB, AdFormat.LeU -> {
                listOf(AdSize.LEADERBOARD)
            }
            is AdFormat.CB -> {
                // A custom format yields exactly one size, built from its own w and h, so only
                // that size can fill.
                listOf(AdSize(adSizeEnum.w, adSizeEnum.h))
            }
            is AdFormat.CU -> {
                listOf(AdSize(adSizeEnum.w, adSizeEnum.h))
            }
            is AdFormat.AB -> {
                // Adaptive formats carry a width and a type string t. adaptiveSizes uses t to
                // choose between inline and anchored.
                adaptiveSizes(context, adSizeEnum.w, adSizeEnum.t)
            }
            is AdFormat.AU -> {
                adaptiveSizes(context, adSizeEnum.w, adSizeEnum.t)
            }
            else -> {
                // Any format not matched above requests the standard BANNER size alone.
                listOf(AdSize.BANNER)
            }
        }
    }

    /**
     * Builds the size list for adaptive formats: first one adaptive size for the current
     * orientation. When width is at least 320 it then adds BANNER, LARGE_BANNER, 300x50 and
     * 300x100, plus MEDIUM_RECTANGLE for inline. For example, width 360 inline gives 6 sizes,
     * width 360 anchored gives 5, and width 300 of either type gives only the adaptive size.
     */
    private fun adaptiveSizes(
        context: Context,
        width: Int,
        type: String?
    ): List<AdSize> {
        val adaptiveSizes = ArrayList<AdSize>()

        // Add orientation-specific adaptive size
        val adaptiveSize = if (type == "inline") {
            // Any type other than exactly "inline", including null, takes the anchored branch. The
            // width goes to the SDK in dp.
            AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, width)
        } else {
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width)
        }
        adaptiveSizes.add(adaptiveSize)

        // Add standard fixed sizes if appropriate
        if (width >= 320) {
            // Below 320 none of the fixed sizes are offered, not even the 300-wide ones. At 320 or
            // more every one of them fits, since the widest is the 320-wide BANNER.
            val customBannerSize = AdSize(300, 50)
            val largeBannerSize = AdSize(300, 100)

            adaptiveSizes.addAll(
                listOf(
                    AdSize.BANNER,
                    AdSize.LARGE_BANNER,
                    customBannerSize,
                    largeBannerSize
                )
            )

            // Add medium rectangle for inline adaptive
            if (type == "inline") {
                // Only the inline variant also accepts the 300 by 250 rectangle.
                adaptiveSizes.add(AdSize.MEDIUM_RECTANGLE)
            }
        }

        return adaptiveSizes
    }

    override fun canPassKeyValueInReporting(): Int {
        return 2
    }

    /**
     * The price reaches each request as the fp custom targeting value computed in
     * getAdManagerAdRequest.
     */
    override fun canSetFloorPriceProgrammatically(): Boolean {
        return true
    }

    /**
     * Only a CrackleNativeAd, which the FSN add-on path of loadAppOpenAd caches under AO, is
     * released here through destroyNativeAd. An AppOpenAd or any other object passes through
     * untouched. Failures go to MediationManager.reportSspException with the ssp, core, sv and av
     * query string used across this class.
     */
    override fun destroyAppOpenAd(ad: Any) {
       try {
           if (ad is CrackleNativeAd) {
               destroyNativeAd(ad)
           }
       } catch (e: Throwable) {
           val msg = e.stackTraceToString()
           MediationManager.reportSspException(msg, LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv=").append(getSdkVersion()).append("&av=1.2.4.0").toString())
       }
    }

    /**
     * Banner results are cached as a one-element list holding either a RelativeLayout that wraps a
     * rendered native ad or an AdManagerAdView, so both the object and its first child are
     * checked. The work runs on the main thread, the thread that owns Android views. A
     * non-ViewGroup argument is ignored, and an empty container makes getChildAt(0) return null,
     * which matches neither check.
     */
    override fun destroyBannerAd(any: Any) {
        TaskExecutor.runOnMainThread {
            try {
                if (any is ViewGroup) {
                    // For the RelativeLayout built in loadBannerAd, index 0 is the single
                    // NativeAdView that showNativeAd produced.
                    val view2 = any.getChildAt(0)
                    if (view2 is AdManagerAdView) {
                        view2.destroy()
                    }
                    if (view2 is NativeAdView) {
                        view2.destroy()
                    }
                    // AdManagerAdView is itself a ViewGroup, so one passed in directly is caught
                    // by this check even though its own first child is not an ad view.
                    if (any is AdManagerAdView) {
                        any.destroy()
                    }
                    if (any is NativeAdView) {
                        any.destroy()
                    }
                }
            } catch (e: Throwable) {
                val msg = e.stackTraceToString()
                ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
            }
        }
    }

    /**
     * As in destroyAppOpenAd, only a CrackleNativeAd cached by the FSN add-on path is destroyed.
     * An AdManagerInterstitialAd is left alone.
     */
    override fun destroyInterstitialAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            val msg = e.stackTraceToString()
            MediationManager.reportSspException(msg, LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv=").append(getSdkVersion()).append("&av=1.2.4.0").toString())
        }
    }

    /**
     * Unwraps the NativeAd that convertToCrackleNativeAd stored in ad and destroys it; a
     * CrackleNativeAd wrapping any other type is ignored. Every full-screen destroy method funnels
     * into this one for native objects.
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            val originalAd = ad.ad
            if (originalAd is NativeAd) {
                originalAd.destroy()
            }
        } catch (e: Throwable) {
            val msg = e.stackTraceToString()
            ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
        }
    }

    /**
     * Same rule as the other full-screen destroy methods: a CrackleNativeAd from the FSN add-on
     * path is released. A RewardedAd, AdManagerInterstitialAd or RewardedInterstitialAd is not
     * touched.
     */
    override fun destroyRewardedAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            val msg = e.stackTraceToString()
            MediationManager.reportSspException(msg, LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv=").append(getSdkVersion()).append("&av=1.2.4.0").toString())
        }
    }

    /**
     * A CrackleNativeAd from the FSN add-on path of loadRewardedInterstitialAd is released; any
     * SDK full-screen ad object is left as is.
     */
    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (e: Throwable) {
            val msg = e.stackTraceToString()
            MediationManager.reportSspException(msg, LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv=").append(getSdkVersion()).append("&av=1.2.4.0").toString())
        }
    }

    /**
     * Returns the same value that the av parameter carries in every error report string in this
     * class.
     */
    override fun getAdapterVersion(): String {
        return "1.2.4.0"
    }

    /**
     * Does nothing and never calls crackleInAppListener, in line with isBidSupported returning
     * false.
     */
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        price: Double,
        addOnAdUnitIds: Map<AdFormat, String>,
        refresh: Boolean,
        requestId: String,
        crackleInAppListener: InAppBidListener
    ) {
        // Bidding is not supported by this adapter
    }

    /**
     * This name goes into every addLoadedAd and showFullScreenAd call. It also forms the ssp
     * parameter of error reports, which the string-built reports write as ssp=s17.
     */
    override fun getName(): String {
        return "17"
    }

    /**
     * Returns the linked Mobile Ads SDK version, the same value the sv parameter of error reports
     * carries.
     */
    override fun getSdkVersion(): String {
        return MobileAds.getVersion().toString()
    }

    /**
     * Runs on a background task and invokes impressionCallback first. Only when
     * CrackleSettings.isChildUser is exactly true does it rewrite the global request configuration
     * to tag child-directed treatment; a null value counts as false. It then initializes
     * MobileAds, so the tag is already in place for requests after initialization. appKey,
     * classPath, initDelay and crackleId are not read.
     */
    override fun init(context: Context, appKey: String, classPath: String, initDelay: Int, crackleId: String, impressionCallback: ImpressionCallback) {
        TaskExecutor.runBackgroundTask {
            try {
                impressionCallback.invoke()
                if (CrackleSettings.isChildUser == true) {
                    // toBuilder starts from the configuration already set on MobileAds, so only
                    // the child-directed tag changes.
                    val requestConfiguration = MobileAds.getRequestConfiguration().toBuilder()
                        .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                        .build()
                    MobileAds.setRequestConfiguration(requestConfiguration)
                }
                // initialize is called without a completion listener, so nothing here waits for it
                // to finish; isInitRequired also returns false.
                MobileAds.initialize(context)
            } catch (e: Throwable) {
                val msg = e.stackTraceToString()
                ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
            }
        }
    }

    override fun isAdAttributionEnabled(): Boolean {
        return false
    }

    /**
     * Answers true for ten formats: B, LB, RB, LeB, CB and AB, read by loadBannerAd, and I, R, RI
     * and AO, read by the full-screen loaders. The U family and N are excluded; loadUnifiedAd
     * never reads its add-on map and loadNativeAd takes none.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return adFormat is AdFormat.B ||
                adFormat is AdFormat.LB ||
                adFormat is AdFormat.RB ||
                adFormat is AdFormat.LeB ||
                adFormat is AdFormat.CB ||
                adFormat is AdFormat.AB ||
                adFormat is AdFormat.I ||
                adFormat is AdFormat.R ||
                adFormat is AdFormat.RI ||
                adFormat is AdFormat.AO
    }

    override fun isAppOpenSupported(): Boolean {
        return true
    }

    /**
     * Accepts every format; toAdManagerAdSize falls back to BANNER for formats it does not map.
     */
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return true
    }

    override fun isBidSupported(): Boolean {
        return false
    }

    override fun isCachingSupported(): Boolean {
        return true
    }

    /**
     * Reads the linked SDK version at run time. 23.3.0 itself returns false through the micro
     * check, 23.3.1 passes, and any lower major version or any 23.x below 23.3 fails.
     */
    override fun isCompatibleWithPublisher(): Boolean {
        val version = MobileAds.getVersion()
        // Compatible only with SDK versions above 23.3.0
        if (version.majorVersion < 23 || (version.majorVersion == 23 && version.minorVersion < 3) || (version.majorVersion == 23 && version.minorVersion == 3 && version.microVersion <= 0)) {
            return false
        }
        return true
    }

    override fun isInitRequired(): Boolean {
        return false
    }

    override fun isInterstitialSupported(): Boolean {
        return true
    }

    override fun isNativeAdSupported(): Boolean {
        return true
    }

    override fun isRewardedInterstitialSupported(): Boolean {
        return true
    }

    override fun isRewardedSupported(): Boolean {
        return true
    }

    /**
     * Loads an app open ad from adUnitId, then, for each add-on entry, either starts a native load
     * or counts the entry as finished at once. numAds starts at the add-on count plus one for the
     * primary load, and every path that cannot start a load decrements it. onAdFailedToLoad is
     * sent from here only when the count reaches zero with adsComplete still false.
     * AppOpenLoadCallback receives the same numAds and adsComplete, so primary and add-on results
     * meet in one flag. adData and timeoutMillis are not read.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adData: Any,
        addOnAdUnitIds: Map<AdFormat, String>,
        timeoutMillis: Long,
        targeting: Bundle,
        inactiveTime: Int,
        requestId: String
    ) {
        // The whole setup, including AppOpenAd.load, runs on the main thread; only the add-on
        // native loaders move to background tasks.
        TaskExecutor.runOnMainThread {
            try {
                val adsComplete = AtomicBoolean(false)
                // For example, {FSN to ""} gives numAds 2. The empty id drops it to 1 straight
                // away, leaving the outcome to the primary load alone. An empty map gives 1.
                val numAds = AtomicInteger(addOnAdUnitIds.size + 1)

                AppOpenAd.load(
                    context,
                    adUnitId,
                    getAdManagerAdRequest(price, targeting),
                    AppOpenLoadCallback(
                        context,
                        price,
                        this@ZZS17,
                        inactiveTime,
                        requestId,
                        adsComplete,
                        crackleAdListener,
                        paidEventCallback,
                        numAds
                    )
                )

                // FSN is the only add-on key handled for app open; every other key is reported as
                // unsupported and counted off.
                for ((key, addOnAdUnitId) in addOnAdUnitIds.entries) {
                    when(key) {
                        is AdFormat.FSN -> {
                            // Empty ids are rejected here and never reach AdLoader.Builder.
                            if (addOnAdUnitId.isNotEmpty()) {
                                TaskExecutor.runBackgroundTask {
                                    // The add-on native ad is not rendered at load time. It is
                                    // converted to a CrackleNativeAd and cached under AdFormat.AO,
                                    // and showAppOpenAd's CrackleNativeAd branch draws such
                                    // objects full screen through showNativeAd.
                                    val adLoader = AdLoader.Builder(context, addOnAdUnitId).forNativeAd { nativeAd ->
                                        nativeAd.responseInfo?.let { responseInfo ->
                                            AdResponseReporter.reportResponse(
                                                responseInfo,
                                                "toString(...)",
                                                MediationManager,
                                                context
                                            )
                                        }

                                        // Width and height are 0 for full-screen native entries,
                                        // unlike banner entries, which record their slot size.
                                        val adInfo = CrackleAd(
                                            price,
                                            0,
                                            0)

                                        // inactiveTime falls back to 55 when it is zero or
                                        // negative, the same fallback every addLoadedAd call in
                                        // this class uses. The ad id is the empty string because
                                        // this path carries no baseAdId.
                                        MediationManager.addLoadedAd(
                                            context.applicationContext,
                                            getName(),
                                            AdFormat.AO,
                                            convertToCrackleNativeAd(nativeAd, context),
                                            if (inactiveTime > 0) inactiveTime else 55,
                                            requestId,
                                            adInfo,
                                            ""
                                        )

                                        // The SDK reports valueMicros in millionths of the
                                        // currency unit, and 1000000 is passed along with it. The
                                        // listener is attached only after the ad has been cached.
                                        nativeAd.setOnPaidEventListener { adValue ->
                                            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
                                        }

                                        // compareAndSet lets only the first success among the
                                        // loads sharing this flag call onAdLoaded. A later success
                                        // is still cached but stays silent.
                                        if (adsComplete.compareAndSet(false, true)) {
                                            crackleAdListener.onAdLoaded(
                                                price
                                            )
                                        }
                                    }.withAdListener(CountingAdListener(
                                        numAds,
                                        adsComplete,
                                        crackleAdListener,
                                        context,
                                        impressionCallback
                                    ))
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()

                                    // The add-on builds its own request, with the same floor and
                                    // targeting as the primary.
                                    adLoader.loadAd(getAdManagerAdRequest(price, targeting))
                                }
                            } else {
                                // An empty id is reported and then counted off exactly like an
                                // unsupported format.
                                MediationManager.reportSspException("ad unit Id empty = $addOnAdUnitId for format = $key in rewarded interstitial", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                                // The entry fails the load only if it was the last outstanding one
                                // and no load sharing the flag has already succeeded. For example,
                                // with numAds at 1 and adsComplete false, decrementAndGet gives 0
                                // and onAdFailedToLoad fires.
                                if (numAds.decrementAndGet() == 0 && !adsComplete.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }
                        else -> {
                            MediationManager.reportSspException("unsupported ad format to call in app open,  ad unit Id = $addOnAdUnitId ad format = $key", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                            if (numAds.decrementAndGet() == 0 && !adsComplete.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any exception during setup is reported with its stack trace, and the load is
                // failed through onAdFailedToLoad with the generic error.
                val msg = e.stackTraceToString()
                ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Loads a banner slot from one AdLoader that accepts both a native ad and an ad view, plus an
     * optional second, native-only loader for an FSN add-on id. A native result is drawn into a
     * fixed-size RelativeLayout with showNativeAd, while an ad view is cached as is. Either way,
     * the view goes to MediationManager.addLoadedAd in a one-element list under adFormat[0].
     * adFormat must hold at least one entry: an empty list throws in the when below, and the catch
     * turns that into onAdFailedToLoad. Other add-on keys, adData, timeoutMillis and refresh are
     * not read.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adData: Any,
        addOnAdUnitIds: Map<AdFormat, String>,
        timeoutMillis: Long,
        targeting: Bundle,
        inactiveTime: Int,
        refresh: Boolean,
        requestId: String,
        baseAdId: String
    ) {
        // Setup runs on a background task, unlike the full-screen loaders, which start on the main
        // thread.
        TaskExecutor.runBackgroundTask {
            try {
                val adsComplete = AtomicBoolean(false)
                // numAds counts the primary plus the FSN entry when it has an ID, because in this
                // method only that entry starts a second load.
                val numAds = AtomicInteger(if (addOnAdUnitIds[AdFormat.FSN]?.isNotEmpty() == true) 2 else 1)

                // Only the first format decides the request. B, LB and AB pass their position,
                // which getAdManagerAdRequest stores as the collapsible extra; every other first
                // format gets no such extra.
                val adManagerAdRequest = when(val adaptiveUnit = adFormat[0]) {
                    is AdFormat.B -> {
                        getAdManagerAdRequest(price, targeting, adaptiveUnit.position)
                    }
                    is AdFormat.LB -> {
                        getAdManagerAdRequest(price, targeting, adaptiveUnit.position)
                    }
                    is AdFormat.AB -> {
                        getAdManagerAdRequest(price, targeting, adaptiveUnit.position)
                    }
                    else -> {
                        getAdManagerAdRequest(price, targeting)
                    }
                }

                // adId is a shared mutable holder: the load lambdas rewrite it after this method
                // has returned, and both listeners are handed the same holder.
                val adId = Ref.ObjectRef<String>().apply {
                    element = baseAdId
                }

                // Each success appends "_" and the current epoch milliseconds, so baseAdId "b"
                // becomes b_<millis>. Because the holder is shared, a further success through
                // either loader appends again, giving b_<millis>_<millis>.
                val adLoader = AdLoader.Builder(context, adUnitId).forNativeAd { nativeAd ->
                    adId.element = adId.element + "_" + System.currentTimeMillis()
                    // The container defaults to 320 by 50 dp, centred in a FrameLayout parent. The
                    // LB and RB branches below replace these params before the native view is
                    // added.
                    val layout1 = RelativeLayout(context).apply {
                        layoutParams = FrameLayout.LayoutParams(
                            dpToPx(context, 320f),
                            dpToPx(context, 50f)
                        ).apply {
                            this.gravity = Gravity.CENTER
                        }
                    }

                    // adInfo starts at the default 320 by 50 and is changed in place to match
                    // whichever layout branch is taken.
                    val adInfo = CrackleAd(
                        price,
                        320,
                        50)

                    // Layout choice follows adFormat[0]. LB gets 320x100 and layoutTertiary, with
                    // body and star rating. RB gets 300x250 and layoutQuaternary, the only banner
                    // binder that includes media content. Anything else keeps 320x50 and
                    // layoutSecondary, with no body, rating or media.
                    val crackleNativeAdViewBinder = if(adFormat[0] is AdFormat.LB) {
                        layout1.layoutParams = FrameLayout.LayoutParams(
                            dpToPx(context, 320f),
                            dpToPx(context, 100f)
                        ).apply {
                            this.gravity = Gravity.CENTER
                        }
                        // Only the height changes; the width stays at the default 320.
                        adInfo.apply {
                            height = 100
                        }
                        CrackleNativeAdViewBinder.Builder(LayoutIds.layoutTertiary)
                            .setHeadlineTextViewId(NativeViewIds.headline)
                            .setBodyTextViewId(NativeViewIds.body)
                            .setAdvertiserTextViewId(NativeViewIds.advertiser)
                            .setIconImageViewId(NativeViewIds.icon)
                            .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                            .setOptionsContentViewGroupId(NativeViewIds.options)
                            .setCallToActionButtonId(NativeViewIds.callToAction)
                            .build()
                    } else if(adFormat[0] == AdFormat.RB) {
                        layout1.layoutParams = FrameLayout.LayoutParams(
                            dpToPx(context, 300f),
                            dpToPx(context, 250f)
                        ).apply {
                            this.gravity = Gravity.CENTER
                        }
                        adInfo.apply {
                            width = 300
                            height = 250
                        }
                        CrackleNativeAdViewBinder.Builder(LayoutIds.layoutQuaternary)
                            .setHeadlineTextViewId(NativeViewIds.headline)
                            .setBodyTextViewId(NativeViewIds.body)
                            .setAdvertiserTextViewId(NativeViewIds.advertiser)
                            .setIconImageViewId(NativeViewIds.icon)
                            .setMediaContentViewGroupId(NativeViewIds.mediaContent)
                            .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                            .setOptionsContentViewGroupId(NativeViewIds.options)
                            .setCallToActionButtonId(NativeViewIds.callToAction)
                            .build()
                    } else {
                        CrackleNativeAdViewBinder.Builder(LayoutIds.layoutSecondary)
                            .setHeadlineTextViewId(NativeViewIds.headline)
                            .setAdvertiserTextViewId(NativeViewIds.advertiser)
                            .setIconImageViewId(NativeViewIds.icon)
                            .setOptionsContentViewGroupId(NativeViewIds.options)
                            .setCallToActionButtonId(NativeViewIds.callToAction)
                            .build()
                    }

                    // The container was created moments ago, so removeAllViews leaves it empty.
                    // The one child added next is what destroyBannerAd later finds at index 0.
                    layout1.removeAllViews()
                    layout1.addView(
                        showNativeAd(
                            context,
                            convertToCrackleNativeAd(nativeAd, context),
                            crackleNativeAdViewBinder
                        )
                    )

                    nativeAd.responseInfo?.let { responseInfo ->
                        AdResponseReporter.reportResponse(
                            responseInfo,
                            "toString(...)",
                            MediationManager,
                            context
                        )
                    }

                    // The cached object is a one-element list holding the sized container. The id
                    // is the timestamped value set at the top of this lambda.
                    MediationManager.addLoadedAd(
                        context.applicationContext,
                        getName(),
                        adFormat[0],
                        listOf(layout1),
                        if (inactiveTime > 0) inactiveTime else 55,
                        requestId,
                        adInfo,
                        adId.element as String
                    )

                    nativeAd.setOnPaidEventListener { adValue ->
                        PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
                    }

                    // Only the first result to set adsComplete calls onAdLoaded, whether it comes
                    // from this loader or from adLoaderALT.
                    if (adsComplete.compareAndSet(false, true)) {
                        crackleAdViewAdListener.onAdLoaded(
                            price
                        )
                    }
                }.forAdManagerAdView (
                    OnAdManagerAdViewLoadedListener { adView ->
                        adId.element = adId.element + "_" + System.currentTimeMillis()
                        // An Android view can have only one parent, and adding a view that still
                        // has one throws. The ad view is detached here so that whatever takes it
                        // from the cache can attach it. removeAllViews clears every child of that
                        // old parent, not only this view.
                        if(adView.parent != null) {
                            val parent = adView.parent
                            if(parent is ViewGroup) {
                                parent.removeAllViews()
                            }
                        }

                        // Records the size the SDK actually served, falling back to 320 by 250
                        // when adSize is null.
                        val adInfo = CrackleAd(
                            price,
                            adView.adSize?.width ?: 320,
                            adView.adSize?.height ?: 250)

                        adView.responseInfo?.let { responseInfo ->
                            AdResponseReporter.reportResponse(
                                responseInfo,
                                "toString(...)",
                                MediationManager,
                                context
                            )
                        }

                        MediationManager.addLoadedAd(
                            context.applicationContext,
                            getName(),
                            adFormat[0],
                            listOf(adView),
                            if (inactiveTime > 0) inactiveTime else 55,
                            requestId,
                            adInfo,
                            adId.element as String
                        )

                        adView.setOnPaidEventListener { adValue ->
                            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
                        }

                        if (adsComplete.compareAndSet(false, true)) {
                            crackleAdViewAdListener.onAdLoaded(
                                price
                            )
                        }
                    },
                    *ArrayList<AdSize>().apply {
                         // The accepted sizes are the concatenation of toAdManagerAdSize over
                         // every entry in adFormat, duplicates included. For [B, LB] that is 2 + 4
                         // = 6 sizes, with BANNER and 300x50 each listed twice.
                         adFormat.forEach { adaptiveUnit ->
                             addAll(toAdManagerAdSize(adaptiveUnit, context))
                        }
                    }.toTypedArray()
                )
                    .withAdListener(CountingAdViewListener(
                        numAds,
                        adsComplete,
                        crackleAdViewAdListener,
                        context,
                        adId,
                        impressionCallback))
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()

                // The primary request goes out before the add-on loader is even built.
                adLoader.loadAd(adManagerAdRequest)

                // Only the FSN entry is read. When it is missing or empty, numAds was set to 1
                // above, and the empty id is skipped silently here, whereas the full-screen
                // loaders report it.
                addOnAdUnitIds[AdFormat.FSN]?.let {
                    if (it.isNotEmpty()) {
                        // This loader accepts native ads only and renders them by the same layout
                        // rules as the primary native branch, sharing adId, numAds and adsComplete
                        // with it. Its listener is CountingAdViewListenerAlt rather than
                        // CountingAdViewListener.
                        val adLoaderALT = AdLoader.Builder(context, it).forNativeAd { nativeAd ->
                            adId.element = adId.element + "_" + System.currentTimeMillis()
                            val layout1 = RelativeLayout(context).apply {
                                layoutParams = FrameLayout.LayoutParams(
                                    dpToPx(context, 320f),
                                    dpToPx(context, 50f)
                                ).apply {
                                    this.gravity = Gravity.CENTER
                                }
                            }

                            val adInfo = CrackleAd(
                                price,
                                320,
                                50)

                            // The same layout selection by adFormat[0] as the primary native
                            // branch; a change to one copy needs the same change in the other, or
                            // the two loaders will produce differently sized slots.
                            val crackleNativeAdViewBinder = if(adFormat[0] is AdFormat.LB) {
                                layout1.layoutParams = FrameLayout.LayoutParams(
                                    dpToPx(context, 320f),
                                    dpToPx(context, 100f)
                                ).apply {
                                    this.gravity = Gravity.CENTER
                                }
                                adInfo.apply {
                                    height = 100
                                }
                                CrackleNativeAdViewBinder.Builder(LayoutIds.layoutTertiary)
                                    .setHeadlineTextViewId(NativeViewIds.headline)
                                    .setBodyTextViewId(NativeViewIds.body)
                                    .setAdvertiserTextViewId(NativeViewIds.advertiser)
                                    .setIconImageViewId(NativeViewIds.icon)
                                    .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                                    .setOptionsContentViewGroupId(NativeViewIds.options)
                                    .setCallToActionButtonId(NativeViewIds.callToAction)
                                    .build()
                            } else if(adFormat[0] == AdFormat.RB) {
                                layout1.layoutParams = FrameLayout.LayoutParams(
                                    dpToPx(context, 300f),
                                    dpToPx(context, 250f)
                                ).apply {
                                    this.gravity = Gravity.CENTER
                                }
                                adInfo.apply {
                                    width = 300
                                    height = 250
                                }
                                CrackleNativeAdViewBinder.Builder(LayoutIds.layoutQuaternary)
                                    .setHeadlineTextViewId(NativeViewIds.headline)
                                    .setBodyTextViewId(NativeViewIds.body)
                                    .setAdvertiserTextViewId(NativeViewIds.advertiser)
                                    .setIconImageViewId(NativeViewIds.icon)
                                    .setMediaContentViewGroupId(NativeViewIds.mediaContent)
                                    .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                                    .setOptionsContentViewGroupId(NativeViewIds.options)
                                    .setCallToActionButtonId(NativeViewIds.callToAction)
                                    .build()
                            } else {
                                CrackleNativeAdViewBinder.Builder(LayoutIds.layoutSecondary)
                                    .setHeadlineTextViewId(NativeViewIds.headline)
                                    .setAdvertiserTextViewId(NativeViewIds.advertiser)
                                    .setIconImageViewId(NativeViewIds.icon)
                                    .setOptionsContentViewGroupId(NativeViewIds.options)
                                    .setCallToActionButtonId(NativeViewIds.callToAction)
                                    .build()
                            }

                            layout1.removeAllViews()
                            layout1.addView(
                                showNativeAd(
                                    context,
                                    convertToCrackleNativeAd(nativeAd, context),
                                    crackleNativeAdViewBinder
                                )
                            )

                            nativeAd.responseInfo?.let { responseInfo ->
                                AdResponseReporter.reportResponse(
                                    responseInfo,
                                    "toString(...)",
                                    MediationManager,
                                    context
                                )
                            }

                            MediationManager.addLoadedAd(
                                context.applicationContext,
                                getName(),
                                adFormat[0],
                                listOf(layout1),
                                if (inactiveTime > 0) inactiveTime else 55,
                                requestId,
                                adInfo,
                                adId.element as String
                            )

                            nativeAd.setOnPaidEventListener { adValue ->
                                PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
                            }

                            if (adsComplete.compareAndSet(false, true)) {
                                crackleAdViewAdListener.onAdLoaded(
                                    price
                                )
                            }
                        }.withAdListener(
                            CountingAdViewListenerAlt(
                                numAds,
                                adsComplete,
                                crackleAdViewAdListener,
                                context,
                                adId,
                                impressionCallback
                            )
                        ).withNativeAdOptions(NativeAdOptions.Builder().build())
                            .build()

                        // This request carries no collapsible mode, even when the primary request
                        // was built with one.
                        adLoaderALT.loadAd(getAdManagerAdRequest(price, targeting))
                    }
                }
            } catch (e: Throwable) {
                // A failure anywhere in setup, including an empty adFormat list, fails the whole
                // slot with the generic error.
                val msg = e.stackTraceToString()
                ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
                crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Follows the counting scheme of loadAppOpenAd with AdManagerInterstitialAd as the primary.
     * numAds starts at the add-on count plus one and is shared with
     * AdManagerInterstitialLoadCallback, and FSN is the only add-on key that starts a load. A
     * native add-on is cached under AdFormat.I, and showInterstitialAd has a CrackleNativeAd
     * branch for such objects.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adData: Any,
        addOnAdUnitIds: Map<AdFormat, String>,
        timeoutMillis: Long,
        targeting: Bundle,
        inactiveTime: Int,
        requestId: String
    ) {
        TaskExecutor.runOnMainThread {
            try {
                val adsComplete = AtomicBoolean(false)
                val numAds = AtomicInteger(addOnAdUnitIds.size + 1)

                // This request is used only by the primary load; each add-on builds its own.
                val adRequest = getAdManagerAdRequest(price, targeting)

                val adLoadCallback = AdManagerInterstitialLoadCallback(
                    numAds,
                    adsComplete,
                    crackleAdListener,
                    context,
                    price,
                    this@ZZS17,
                    inactiveTime,
                    requestId,
                    paidEventCallback
                )
                AdManagerInterstitialAd.load(
                    context,
                    adUnitId,
                    adRequest,
                    adLoadCallback
                )

                for ((key, addOnAdUnitId) in addOnAdUnitIds.entries) {
                    when(key) {
                        is AdFormat.FSN -> {
                            if (addOnAdUnitId.isNotEmpty()) {
                                // The native add-on is built and started on a background task
                                // while the loop continues on the main thread, so no ordering
                                // between add-on and primary results is implied.
                                TaskExecutor.runBackgroundTask {
                                    val adLoader = AdLoader.Builder(context, addOnAdUnitId).forNativeAd { nativeAd ->
                                        nativeAd.responseInfo?.let { responseInfo ->
                                            AdResponseReporter.reportResponse(
                                                responseInfo,
                                                "toString(...)",
                                                MediationManager,
                                                context
                                            )
                                        }

                                        val adInfo = CrackleAd(
                                            price,
                                            0,
                                            0)

                                        MediationManager.addLoadedAd(
                                            context.applicationContext,
                                            getName(),
                                            AdFormat.I,
                                            convertToCrackleNativeAd(nativeAd, context),
                                            if (inactiveTime > 0) inactiveTime else 55,
                                            requestId,
                                            adInfo,
                                            ""
                                        )

                                        nativeAd.setOnPaidEventListener { adValue ->
                                            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
                                        }

                                        if (adsComplete.compareAndSet(false, true)) {
                                            crackleAdListener.onAdLoaded(
                                                price
                                            )
                                        }
                                    }.withAdListener(ImpressionAdListener(
                                        numAds,
                                        adsComplete,
                                        crackleAdListener,
                                        context,
                                        impressionCallback
                                    ))
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()

                                    adLoader.loadAd(getAdManagerAdRequest(price, targeting))
                                }
                            } else {
                                MediationManager.reportSspException("ad unit Id empty = $addOnAdUnitId for format = $key in interstitial", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                                if (numAds.decrementAndGet() == 0 && !adsComplete.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }
                        else -> {
                            MediationManager.reportSspException("unsupported ad format to call in interstitial,  ad unit Id = $addOnAdUnitId ad format = $key", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                            if (numAds.decrementAndGet() == 0 && !adsComplete.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                val msg = e.stackTraceToString()
                ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Loads one native ad and caches it as a CrackleNativeAd under AdFormat.N, with a 0 by 0 size
     * and a timestamped id, then calls onAdLoaded directly. With a single request and no add-ons
     * there is no numAds or adsComplete. AdViewListener is the SDK ad listener for this load and
     * receives the same adId holder.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adData: Any,
        timeoutMillis: Long,
        targeting: Bundle,
        inactiveTime: Int,
        requestId: String,
        baseAdId: String
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                val adId = Ref.ObjectRef<String>().apply {
                    element = baseAdId
                }

                // Each delivered ad extends the holder, so after a load AdViewListener sees
                // baseAdId followed by "_" and the millisecond timestamp.
                val adLoader = AdLoader.Builder(context, adUnitId).forNativeAd { nativeAd ->
                    adId.element = adId.element + "_" + System.currentTimeMillis()
                    nativeAd.responseInfo?.let { responseInfo ->
                        AdResponseReporter.reportResponse(
                            responseInfo,
                            "toString(...)",
                            MediationManager,
                            context
                        )
                    }

                    val adInfo = CrackleAd(
                        price,
                        0,
                        0)

                    MediationManager.addLoadedAd(
                        context.applicationContext,
                        getName(),
                        AdFormat.N,
                        convertToCrackleNativeAd(nativeAd, context),
                        if (inactiveTime > 0) inactiveTime else 55,
                        requestId,
                        adInfo,
                        adId.element as String
                    )

                    nativeAd.setOnPaidEventListener { adValue ->
                        PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
                    }

                    // Called for each delivered native ad without a once-only flag, since this
                    // method starts a single request.
                    crackleAdViewAdListener.onAdLoaded(
                        price
                    )
                }.withAdListener(AdViewListener(
                    crackleAdViewAdListener,
                    context,
                    adId,
                    impressionCallback))
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()

                adLoader.loadAd(getAdManagerAdRequest(price, targeting))
            } catch (e: Throwable) {
                val msg = e.stackTraceToString()
                ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
                crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adData: Any,
        addOnAdUnitIds: Map<AdFormat, String>,
        timeoutMillis: Long,
        targeting: Bundle,
        inactiveTime: Int,
        requestId: String
    ) {
        TaskExecutor.runOnMainThread {
            try {
                val adsComplete = AtomicBoolean(false)
                val numAds = AtomicInteger(addOnAdUnitIds.size + 1)

                val adRequest = getAdManagerAdRequest(price, targeting)

                val rewardedLoadCallback = RewardedLoadCallback(
                    numAds,
                    adsComplete,
                    crackleAdListener,
                    context,
                    price,
                    this@ZZS17,
                    inactiveTime,
                    requestId,
                    paidEventCallback
                )

                RewardedAd.load(
                    context,
                    adUnitId,
                    adRequest,
                    rewardedLoadCallback)

                for ((key, addOnAdUnitId) in addOnAdUnitIds.entries) {
                    when(key) {
                        is AdFormat.I -> {
                            if (addOnAdUnitId.isNotEmpty()) {
                                // The interstitial add-on starts on the main thread like the
                                // primary, with its own request and AdManagerRewardedLoadCallback.
                                val adManagerAdRequest = getAdManagerAdRequest(price, targeting)

                                val rewardedToInterstitialLoadCallback =
                                    AdManagerRewardedLoadCallback(
                                        numAds,
                                        adsComplete,
                                        crackleAdListener,
                                        context,
                                        price,
                                        this@ZZS17,
                                        inactiveTime,
                                        requestId,
                                        paidEventCallback
                                    )

                                AdManagerInterstitialAd.load(
                                    context,
                                    addOnAdUnitId,
                                    adManagerAdRequest,
                                    rewardedToInterstitialLoadCallback)
                            } else {
                                MediationManager.reportSspException("ad unit Id empty = $addOnAdUnitId for format = $key in rewarded", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                                if (numAds.decrementAndGet() == 0 && !adsComplete.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }
                        is AdFormat.FSN -> {
                            if (addOnAdUnitId.isNotEmpty()) {
                                // Only the native add-on moves to a background task. Its result is
                                // cached under AdFormat.R with an empty ad id.
                                TaskExecutor.runBackgroundTask {
                                    val adLoader = AdLoader.Builder(context, addOnAdUnitId).forNativeAd { nativeAd ->
                                        nativeAd.responseInfo?.let { responseInfo ->
                                            AdResponseReporter.reportResponse(
                                                responseInfo,
                                                "toString(...)",
                                                MediationManager,
                                                context
                                            )
                                        }

                                        val adInfo = CrackleAd(
                                            price,
                                            0,
                                            0)

                                        MediationManager.addLoadedAd(
                                            context.applicationContext,
                                            getName(),
                                            AdFormat.R,
                                            convertToCrackleNativeAd(nativeAd, context),
                                            if (inactiveTime > 0) inactiveTime else 55,
                                            requestId,
                                            adInfo,
                                            ""
                                        )

                                        nativeAd.setOnPaidEventListener { adValue ->
                                            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
                                        }

                                        if (adsComplete.compareAndSet(false, true)) {
                                            crackleAdListener.onAdLoaded(
                                                price
                                            )
                                        }
                                    }.withAdListener(RewardedNativeAdListener(
                                        numAds,
                                        adsComplete,
                                        crackleAdListener,
                                        context,
                                        impressionCallback
                                    ))
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()

                                    adLoader.loadAd(getAdManagerAdRequest(price, targeting))
                                }
                            } else {
                                MediationManager.reportSspException("ad unit Id empty = $addOnAdUnitId for format = $key in rewarded", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                                if (numAds.decrementAndGet() == 0 && !adsComplete.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }
                        is AdFormat.RI -> {
                            if (addOnAdUnitId.isNotEmpty()) {
                                val adManagerAdRequest = getAdManagerAdRequest(price, targeting)

                                val rewardedToRewardedInterstitialLoadCallback =
                                    RewardedInterstitialLoadCallback(
                                        numAds,
                                        adsComplete,
                                        crackleAdListener,
                                        context,
                                        price,
                                        this@ZZS17,
                                        inactiveTime,
                                        requestId,
                                        paidEventCallback
                                    )

                                RewardedInterstitialAd.load(
                                    context,
                                    addOnAdUnitId,
                                    adManagerAdRequest,
                                    rewardedToRewardedInterstitialLoadCallback)
                            } else {
                                MediationManager.reportSspException("ad unit Id empty = $addOnAdUnitId for format = $key in rewarded", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                                if (numAds.decrementAndGet() == 0 && !adsComplete.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }
                        else -> {
                            MediationManager.reportSspException("unsupported ad format to call in rewarded,  ad unit Id = $addOnAdUnitId ad format = $key", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                            if (numAds.decrementAndGet() == 0 && !adsComplete.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                val msg = e.stackTraceToString()
                ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adData: Any,
        addOnAdUnitIds: Map<AdFormat, String>,
        timeoutMillis: Long,
        targeting: Bundle,
        inactiveTime: Int,
        requestId: String
    ) {
        TaskExecutor.runOnMainThread {
            try {
                val adsComplete = AtomicBoolean(false)
                val numAds = AtomicInteger(addOnAdUnitIds.size + 1)

                val adRequest = getAdManagerAdRequest(price, targeting)

                val rewardedInterstitialLoadCallback = RewardedInterstitialRiLoadCallback(
                    numAds,
                    adsComplete,
                    crackleAdListener,
                    context,
                    price,
                    this@ZZS17,
                    inactiveTime,
                    requestId,
                    paidEventCallback
                )

                RewardedInterstitialAd.load(
                    context,
                    adUnitId,
                    adRequest,
                    rewardedInterstitialLoadCallback
                )

                for ((key, addOnAdUnitId) in addOnAdUnitIds.entries) {
                    when(key) {
                        is AdFormat.I -> {
                            if (addOnAdUnitId.isNotEmpty()) {
                                val adManagerAdRequest = getAdManagerAdRequest(price, targeting)

                                val rewardedInterstitialToInterstitialLoadCallback =
                                    InterstitialInRewardedInterstitialLoadCallback(
                                        numAds,
                                        adsComplete,
                                        crackleAdListener,
                                        context,
                                        price,
                                        this@ZZS17,
                                        inactiveTime,
                                        requestId,
                                        paidEventCallback
                                    )

                                AdManagerInterstitialAd.load(
                                    context,
                                    addOnAdUnitId,
                                    adManagerAdRequest,
                                    rewardedInterstitialToInterstitialLoadCallback
                                )
                            } else {
                                MediationManager.reportSspException("ad unit Id empty = $addOnAdUnitId for format = $key in rewarded interstitial", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                                if (numAds.decrementAndGet() == 0 && !adsComplete.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }
                        is AdFormat.FSN -> {
                            if (addOnAdUnitId.isNotEmpty()) {
                                TaskExecutor.runBackgroundTask {
                                    val adLoader = AdLoader.Builder(context, addOnAdUnitId).forNativeAd { nativeAd ->
                                        nativeAd.responseInfo?.let { responseInfo ->
                                            AdResponseReporter.reportResponse(
                                                responseInfo,
                                                "toString(...)",
                                                MediationManager,
                                                context
                                            )
                                        }

                                        val adInfo = CrackleAd(
                                            price,
                                            0,
                                            0)

                                        // showRewardedInterstitialAd has a CrackleNativeAd branch
                                        // that draws such cached objects full screen with
                                        // layoutPrimary.
                                        MediationManager.addLoadedAd(
                                            context.applicationContext,
                                            getName(),
                                            AdFormat.RI,
                                            convertToCrackleNativeAd(nativeAd, context),
                                            if (inactiveTime > 0) inactiveTime else 55,
                                            requestId,
                                            adInfo,
                                            ""
                                        )

                                        nativeAd.setOnPaidEventListener { adValue ->
                                            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
                                        }

                                        if (adsComplete.compareAndSet(false, true)) {
                                            crackleAdListener.onAdLoaded(
                                                price
                                            )
                                        }
                                    }.withAdListener(RewardedInterstitialNativeAdListener(
                                        numAds,
                                        adsComplete,
                                        crackleAdListener,
                                        context,
                                        impressionCallback
                                    ))
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()

                                    adLoader.loadAd(getAdManagerAdRequest(price, targeting))
                                }
                            } else {
                                MediationManager.reportSspException("ad unit Id empty = $addOnAdUnitId for format = $key in rewarded interstitial", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                                if (numAds.decrementAndGet() == 0 && !adsComplete.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }
                        else -> {
                            MediationManager.reportSspException("unsupported ad format to call in rewarded interstitial,  ad unit Id = $addOnAdUnitId ad format = $key", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                            if (numAds.decrementAndGet() == 0 && !adsComplete.get()) {
                                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                val msg = e.stackTraceToString()
                ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
                crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    /**
     * Works like the primary loader of loadBannerAd, except that the native result is not
     * rendered. It is cached as a bare CrackleNativeAd with a 0 by 0 size, while an ad view is
     * cached as a one-element list with its served size. There is no add-on loader and no
     * adsComplete flag, so onAdLoaded fires for each delivered result. addOnAdUnitIds, placement,
     * refresh, adData and timeoutMillis are not read.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        price: Double,
        adData: Any,
        addOnAdUnitIds: Map<AdFormat, String>,
        timeoutMillis: Long,
        targeting: Bundle,
        inactiveTime: Int,
        refresh: Boolean,
        requestId: String,
        placement: String,
        baseAdId: String
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                // Only U, LU and AU pass their position through as the collapsible extra.
                // adFormat[0] must exist, or the catch fails the load.
                val adManagerAdRequest = when(val adaptiveUnit = adFormat[0]) {
                    is AdFormat.U -> {
                        getAdManagerAdRequest(price, targeting, adaptiveUnit.position)
                    }
                    is AdFormat.LU -> {
                        getAdManagerAdRequest(price, targeting, adaptiveUnit.position)
                    }
                    is AdFormat.AU -> {
                        getAdManagerAdRequest(price, targeting, adaptiveUnit.position)
                    }
                    else -> {
                        getAdManagerAdRequest(price, targeting)
                    }
                }

                val adId = Ref.ObjectRef<String>().apply {
                    element = baseAdId
                }

                val adLoader = AdLoader.Builder(context, adUnitId).forNativeAd { nativeAd ->
                    adId.element = adId.element + "_" + System.currentTimeMillis()
                    nativeAd.responseInfo?.let { responseInfo ->
                        AdResponseReporter.reportResponse(
                            responseInfo,
                            "toString(...)",
                            MediationManager,
                            context
                        )
                    }

                    val adInfo = CrackleAd(
                        price,
                        0,
                        0)

                    // The native ad is stored as a CrackleNativeAd on its own, not inside a list,
                    // while the ad-view branch below stores a list.
                    MediationManager.addLoadedAd(
                        context.applicationContext,
                        getName(),
                        adFormat[0],
                        convertToCrackleNativeAd(nativeAd, context),
                        if (inactiveTime > 0) inactiveTime else 55,
                        requestId,
                        adInfo,
                        adId.element as String
                    )

                    nativeAd.setOnPaidEventListener { adValue ->
                        PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
                    }

                    crackleAdViewAdListener.onAdLoaded(
                        price
                    )
                }.forAdManagerAdView (
                    OnAdManagerAdViewLoadedListener { adView ->
                        adId.element = adId.element + "_" + System.currentTimeMillis()
                        adView.responseInfo?.let { responseInfo ->
                            AdResponseReporter.reportResponse(
                                responseInfo,
                                "toString(...)",
                                MediationManager,
                                context
                            )
                        }

                        // The same detach step as in loadBannerAd, so the cached view has no
                        // parent when someone later adds it elsewhere.
                        if(adView.parent != null) {
                            val parent = adView.parent
                            if(parent is ViewGroup) {
                                parent.removeAllViews()
                            }
                        }

                        // Records the served size, or 320 by 250 when the SDK reports none.
                        val adInfo = CrackleAd(
                            price,
                            adView.adSize?.width ?: 320,
                            adView.adSize?.height ?: 250)

                        MediationManager.addLoadedAd(
                            context.applicationContext,
                            getName(),
                            adFormat[0],
                            listOf(adView),
                            if (inactiveTime > 0) inactiveTime else 55,
                            requestId,
                            adInfo,
                            adId.element as String
                        )

                        adView.setOnPaidEventListener { adValue ->
                            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
                        }

                        crackleAdViewAdListener.onAdLoaded(
                            price
                        )
                    },
                    *ArrayList<AdSize>().apply {
                        // The same flattened size list as loadBannerAd, built from every entry in
                        // adFormat with duplicates kept.
                        adFormat.forEach { adaptiveUnit ->
                            addAll(toAdManagerAdSize(adaptiveUnit, context))
                        }
                    }.toTypedArray()
                )
                    .withAdListener(UnifiedAdLoadListener
                        (
                        crackleAdViewAdListener,
                        context,
                        adId,
                        impressionCallback))
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()

                adLoader.loadAd(adManagerAdRequest)
            } catch (e: Throwable) {
                val msg = e.stackTraceToString()
                ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
                crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            }
        }
    }

    override fun registerWebView(webView: WebView) {
        MobileAds.registerWebView(webView)
    }

    /**
     * Narrows the Double to Float for the SDK. Any exception is dropped without a report, unlike
     * most catch blocks in this class.
     */
    override fun setAppVolume(context: Context, volume: Double) {
        try {
            MobileAds.setAppVolume(volume.toFloat())
        } catch (e: Throwable) {
            return
        }
    }

    /**
     * Shows whatever the cache handed back for app open. An AppOpenAd is shown directly with
     * AppOpenFullScreenCallback. A CrackleNativeAd from the FSN add-on path is drawn with
     * layoutPrimary and passed to MediationManager.showFullScreenAd. Each successful branch
     * returns early, and anything else, whether an unknown type or a caught exception, falls
     * through to the single onAdFailedToShow at the end. paidEventCallback is not read.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        inactiveTime: Int
    ) {
       try {
           when(ad) {
               is AppOpenAd -> {
                   // The content callback is set before show, so it is in place for the events
                   // show triggers; both steps run on the UI thread.
                   activity.runOnUiThread {
                       ad.fullScreenContentCallback = AppOpenFullScreenCallback(
                           crackleAdListener,
                           this@ZZS17,
                           impressionCallback)

                       ad.show(activity)
                   }
                   // Returning here skips the trailing onAdFailedToShow, even though the show
                   // itself may run later on the UI thread.
                   return
               }
               else -> {
                   when(ad) {
                       is CrackleNativeAd -> {
                           // The full-screen binder adds media content and omits the options view
                           // that the banner binders set. It is built anew for each show.
                           val crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(LayoutIds.layoutPrimary)
                               .setHeadlineTextViewId(NativeViewIds.headline)
                               .setBodyTextViewId(NativeViewIds.body)
                               .setAdvertiserTextViewId(NativeViewIds.advertiser)
                               .setIconImageViewId(NativeViewIds.icon)
                               .setMediaContentViewGroupId(NativeViewIds.mediaContent)
                               .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                               .setCallToActionButtonId(NativeViewIds.callToAction)
                               .build()

                           // showNativeAd is given the application context rather than the
                           // activity. The same CrackleNativeAd is passed again as the last
                           // argument, next to the drawn view.
                           MediationManager.showFullScreenAd(
                               activity,
                               getName(),
                               showNativeAd(activity.applicationContext, ad,
                                   crackleNativeAdViewBinder),
                               null,
                               crackleAdListener,
                               inactiveTime,
                               ad)
                           return
                       } else -> {
                           // An unrecognised object is reported with its toString, then falls
                           // through to the common failure below.
                           MediationManager.reportSspException("adAppOpen=$ad", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                       }
                   }
               }
           }
       } catch (e: Throwable) {
           val msg = e.stackTraceToString()
           ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
       }
       // Reached only when no branch returned: either the type was unknown or an exception was
       // caught.
       crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Mirrors showAppOpenAd for an AdManagerInterstitialAd and for a CrackleNativeAd cached by the
     * FSN add-on path of loadInterstitialAd. Any other object or exception ends in
     * onAdFailedToShow.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        inactiveTime: Int
    ) {
        try {
            when(ad) {
                is AdManagerInterstitialAd -> {
                    activity.runOnUiThread {
                        ad.fullScreenContentCallback = InterstitialFullScreenCallback(
                            crackleAdListener,
                            this@ZZS17,
                            impressionCallback
                        )

                        ad.show(activity)
                    }
                    return
                }
                else -> {
                    when(ad) {
                        is CrackleNativeAd -> {
                            val crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(LayoutIds.layoutPrimary)
                                .setHeadlineTextViewId(NativeViewIds.headline)
                                .setBodyTextViewId(NativeViewIds.body)
                                .setAdvertiserTextViewId(NativeViewIds.advertiser)
                                .setIconImageViewId(NativeViewIds.icon)
                                .setMediaContentViewGroupId(NativeViewIds.mediaContent)
                                .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                                .setCallToActionButtonId(NativeViewIds.callToAction)
                                .build()

                            MediationManager.showFullScreenAd(
                                activity,
                                getName(),
                                showNativeAd(activity.applicationContext, ad,
                                    crackleNativeAdViewBinder),
                                null,
                                crackleAdListener,
                                inactiveTime,
                                ad)
                            return
                        } else -> {
                            MediationManager.reportSspException("adInterstitial=$ad", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            val msg = e.stackTraceToString()
            ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
        }
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Wraps caller-supplied views in a NativeAdView so the SDK ties them to the ad, in one of two
     * modes. With mainView, clickableViews is read by position and needs at least five entries, in
     * the order icon, headline, advertiser, body, call to action. Without mainView, each view's
     * Int tag chooses its role. A CrackleNativeAd that does not wrap a NativeAd, or any exception,
     * yields an empty FrameLayout.
     */
    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        try {
            val adObject = ad.ad
            if(adObject is NativeAd) {
                // The NativeAdView takes its context from the container. The context parameter is
                // used only for the empty fallback view.
                val adContainer = container.context

                val nativeAdView = NativeAdView(adContainer)

                // mainView becomes a child of the new NativeAdView, so it must not already have a
                // parent. In this branch the media view is only registered and never added as a
                // child.
                if (mainView != null) {
                    nativeAdView.addView(mainView)
                    // Fewer than five clickable views throw IndexOutOfBoundsException here, and
                    // the catch turns that into the empty FrameLayout.
                    nativeAdView.iconView = clickableViews[0]
                    nativeAdView.headlineView = clickableViews[1]
                    nativeAdView.advertiserView = clickableViews[2]
                    nativeAdView.bodyView = clickableViews[3]
                    nativeAdView.callToActionView = clickableViews[4]

                    // A MediaView is registered as the media view and an ImageView as the image
                    // view; any other view type stays unregistered.
                    if (mediaView is MediaView) {
                        nativeAdView.mediaView = mediaView
                    } else if (mediaView is ImageView) {
                        nativeAdView.imageView = mediaView
                    }

                    // The ad is registered after its asset views. The NativeAdView is returned
                    // without a parent, so the caller has to attach it.
                    nativeAdView.nativeAd = adObject
                    return nativeAdView
                }

                // Views are matched to ad assets by their Int tag
                for (view in clickableViews) {
                    // Views without a tag are skipped. A tag that is not an Int throws
                    // ClassCastException and ends in the empty FrameLayout.
                    val tag = view.tag ?: continue
                    val viewType = tag as Int

                    // Tag 1 is headline, 8 advertiser, 3 icon, 4 body and 5 call to action. Any
                    // other Int, such as 2 or 6, leaves the view unregistered.
                    when (viewType) {
                        1 -> {
                            nativeAdView.headlineView = view
                        }
                        8 -> {
                            nativeAdView.advertiserView = view
                        }
                        3 -> {
                            nativeAdView.iconView = view
                        }
                        4 -> {
                            nativeAdView.bodyView = view
                        }
                        5 -> {
                            nativeAdView.callToActionView = view
                        }
                    }
                }

                // Only a media view that already sits in a ViewGroup is moved. It is taken out of
                // its parent and placed inside the NativeAdView, and the NativeAdView then goes
                // into that parent, so the ad wraps the media where it was.
                if (mediaView != null && mediaView.parent != null && mediaView.parent is ViewGroup) {
                    val parent = mediaView.parent as ViewGroup
                    parent.removeView(mediaView)

                    // For a RelativeLayout or FrameLayout parent the NativeAdView is simply added
                    // with match-parent params. Any other parent gets a manual measure and layout
                    // below instead.
                    val isParentChildren = parent is RelativeLayout || parent is FrameLayout

                    var mediaView1 = mediaView
                    // In a parent of another type, a MediaView whose content has video is swapped
                    // for a ChildMediaView built on the container's context, and only that
                    // replacement is added to the NativeAdView. The original MediaView is given
                    // the ad's media content but is not added back.
                    if (!isParentChildren && mediaView1 is MediaView) {
                        val mediaContent = mediaView1.mediaContent
                        if (mediaContent != null && mediaContent.hasVideoContent()) {
                            val videoPlaceholderView = ChildMediaView(container.context)
                            mediaView1.mediaContent = adObject.mediaContent
                            mediaView1 = videoPlaceholderView
                        }
                    }

                    // Added with match-parent params, so the media fills the NativeAdView.
                    nativeAdView.addView(
                        mediaView1,
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )

                    // The type test runs on the view actually added, so after the swap above the
                    // ChildMediaView is registered only if it is a MediaView or an ImageView.
                    if (mediaView1 is MediaView) {
                        nativeAdView.mediaView = mediaView1
                    } else if (mediaView1 is ImageView) {
                        nativeAdView.imageView = mediaView1
                    }

                    nativeAdView.nativeAd = adObject

                    val nativeAdParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    if (isParentChildren) {
                        parent.addView(nativeAdView, nativeAdParams)
                    } else {
                        // The NativeAdView is measured and laid out at exactly the parent's
                        // current width and height. A parent that has not been laid out yet
                        // reports 0 by 0, which is the size the NativeAdView gets here.
                        nativeAdView.measure(
                            View.MeasureSpec.makeMeasureSpec(
                                parent.width,
                                View.MeasureSpec.EXACTLY
                            ),
                            View.MeasureSpec.makeMeasureSpec(
                                parent.height,
                                View.MeasureSpec.EXACTLY
                            )
                        )
                        nativeAdView.layout(0, 0, parent.width, parent.height)
                        parent.addView(nativeAdView)
                    }

                    return nativeAdView
                }

                // Without a media view that has a parent, the NativeAdView is returned with its
                // asset views and ad registered but without being added to any parent.
                nativeAdView.nativeAd = adObject
                return nativeAdView
            }
        } catch (e: Throwable) {
            val msg = e.stackTraceToString()
            ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
        }
        // The fallback view is built from the context parameter. It is returned for a non-NativeAd
        // ad and after any exception.
        return FrameLayout(context)
    }

    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        inactiveTime: Int
    ) {
        try {
            when(ad) {
                is RewardedAd -> {
                    // RewardedFullScreenCallback gets no reward listener; for a RewardedAd,
                    // rewards come only from the lambda passed to show.
                    activity.runOnUiThread {
                        ad.fullScreenContentCallback = RewardedFullScreenCallback(
                            crackleAdListener,
                            this@ZZS17,
                            impressionCallback
                        )

                        // The reward is forwarded only when the SDK invokes this lambda,
                        // separately from the content callback's events.
                        ad.show(activity) { rewardItem ->
                            crackleUserRewardListener.onUserRewarded(CrackleReward(rewardItem.amount,
                                rewardItem.type))
                        }
                    }
                    return
                }
                else -> {
                    when(ad) {
                        is AdManagerInterstitialAd -> {
                            activity.runOnUiThread {
                                ad.fullScreenContentCallback = RewardedFallbackFullScreenCallback(
                                    crackleAdListener,
                                    crackleUserRewardListener,
                                    this@ZZS17,
                                    impressionCallback
                                )

                                ad.show(activity)
                            }
                            return
                        }
                        is CrackleNativeAd -> {
                            val crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(LayoutIds.layoutPrimary)
                                .setHeadlineTextViewId(NativeViewIds.headline)
                                .setBodyTextViewId(NativeViewIds.body)
                                .setAdvertiserTextViewId(NativeViewIds.advertiser)
                                .setIconImageViewId(NativeViewIds.icon)
                                .setMediaContentViewGroupId(NativeViewIds.mediaContent)
                                .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                                .setCallToActionButtonId(NativeViewIds.callToAction)
                                .build()

                            // The reward listener goes to showFullScreenAd as an extra last
                            // argument that the interstitial and app open versions do not pass.
                            MediationManager.showFullScreenAd(
                                activity,
                                getName(),
                                showNativeAd(activity.applicationContext, ad,
                                    crackleNativeAdViewBinder),
                                null,
                                crackleAdListener,
                                inactiveTime,
                                ad,
                                crackleUserRewardListener)
                            return
                        } else -> {
                            when(ad) {
                                is RewardedInterstitialAd -> {
                                    activity.runOnUiThread {
                                        ad.fullScreenContentCallback = RewardedContentCallback(
                                            crackleAdListener,
                                            this@ZZS17,
                                            impressionCallback)

                                        ad.show(activity) { rewardItem ->
                                            crackleUserRewardListener.onUserRewarded(CrackleReward(rewardItem.amount,
                                                rewardItem.type))
                                        }
                                    }
                                    return
                                } else -> {
                                    MediationManager.reportSspException("adRewarded=$ad", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            val msg = e.stackTraceToString()
            ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
        }
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Handles a RewardedInterstitialAd with RewardedContentCallback and a reward lambda, and an
     * AdManagerInterstitialAd add-on with InterstitialInRewardedContentCallback holding the reward
     * listener. A CrackleNativeAd is drawn with layoutPrimary and shown with the reward listener.
     * As in the other show methods, each match returns and everything else ends in
     * onAdFailedToShow.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: ImpressionCallback,
        paidEventCallback: PaidEventCallback,
        inactiveTime: Int
    ) {
        try {
            when(ad) {
                is RewardedInterstitialAd -> {
                    activity.runOnUiThread {
                        ad.fullScreenContentCallback = RewardedContentCallback(
                            crackleAdListener,
                            this@ZZS17,
                            impressionCallback
                        )

                        ad.show(activity) { rewardItem ->
                            crackleUserRewardListener.onUserRewarded(
                                CrackleReward(
                                    rewardItem.amount,
                                    rewardItem.type
                                )
                            )
                        }
                    }
                    return
                }
                else -> {
                    when(ad) {
                        is AdManagerInterstitialAd -> {
                            activity.runOnUiThread {
                                ad.fullScreenContentCallback = InterstitialInRewardedContentCallback(
                                    crackleAdListener,
                                    crackleUserRewardListener,
                                    this@ZZS17,
                                    impressionCallback
                                )

                                ad.show(activity)
                            }
                            return
                        }
                        else -> {
                            when(ad) {
                                is CrackleNativeAd -> {
                                    val crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(LayoutIds.layoutPrimary)
                                        .setHeadlineTextViewId(NativeViewIds.headline)
                                        .setBodyTextViewId(NativeViewIds.body)
                                        .setAdvertiserTextViewId(NativeViewIds.advertiser)
                                        .setIconImageViewId(NativeViewIds.icon)
                                        .setMediaContentViewGroupId(NativeViewIds.mediaContent)
                                        .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                                        .setCallToActionButtonId(NativeViewIds.callToAction)
                                        .build()

                                    MediationManager.showFullScreenAd(
                                        activity,
                                        getName(),
                                        showNativeAd(activity.applicationContext, ad,
                                            crackleNativeAdViewBinder),
                                        null,
                                        crackleAdListener,
                                        inactiveTime,
                                        ad,
                                        crackleUserRewardListener)
                                    return
                                }
                                else -> {
                                    MediationManager.reportSspException("adRewardedInterstitial=$ad", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            val msg = e.stackTraceToString()
            ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
        }
        crackleAdListener.onAdFailedToShow(internalErrorMsg)
    }

    /**
     * Builds every request in this class from a price, a targeting Bundle and an optional mode.
     * Five independent try blocks each report their own failure, and the request is still built
     * from whatever the others added. In order, they set the floor under the custom key fp plus
     * the remaining Bundle strings as targeting, then content_url, request_agent and x from
     * reserved keys, then an extras Bundle for AdMobAdapter.
     */
    private fun getAdManagerAdRequest(p: Double, t: Bundle, mode: String = ""): AdManagerAdRequest {
        val adRequest = AdManagerAdRequest.Builder()
        // The price is scaled by 100, so 1.25 becomes 125 before rounding.
        val fp = p * 100
        try {
            // Subtracting 1e-9 before ceil absorbs tiny floating-point excess, so 125.0000000001
            // still rounds to 125. Real fractions still round up: 0.005 gives 0.5, and
            // ceil(0.499999999) = 1. A price of 0 gives ceil(-1e-9) = 0, and fp is then left out.
            val fpInt = ceil(fp.minus(0.000000001)).toInt()
            if(fpInt != 0) {
                adRequest.addCustomTargeting("fp", fpInt.toString())
            }

            val tSet = t.keySet()
            // Every key except request_agent and content_url becomes custom targeting, x included,
            // so x is sent both as targeting and, below, as the publisher provided id. getString
            // returns null for a value that is not a String, and such keys are skipped.
            for (key in tSet) {
                if(key != "request_agent" && key != "content_url") {
                    val value = t.getString(key)
                    if(value != null) {
                        adRequest.addCustomTargeting(key, value)
                    }
                }
            }
        } catch (e: Throwable) {
            val msg = e.stackTraceToString()
            ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
        }
        try {
            // A null or empty content_url is ignored rather than set.
            val content_url = t.getString("content_url")
            if(content_url != null && content_url.isNotEmpty()) {
                adRequest.setContentUrl(content_url)
            }
        } catch (e: Throwable) {
            val msg = e.stackTraceToString()
            ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
        }
        try {
            val request_agent = t.getString("request_agent")
            if(request_agent != null && request_agent.isNotEmpty()) {
                adRequest.setRequestAgent(request_agent)
            }
        } catch (e: Throwable) {
            val msg = e.stackTraceToString()
            ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
        }
        try {
            val x = t.getString("x")
            if(x != null && x.isNotEmpty()) {
                adRequest.setPublisherProvidedId(x)
            }
        } catch (e: Throwable) {
            val msg = e.stackTraceToString()
            ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
        }
        try {
            // A fresh extras Bundle is attached for AdMobAdapter on every request; when none of
            // the three conditions holds, it goes out empty.
            val extras = Bundle()
            val crackleSettings = CrackleSettings
            // Only an explicit false consent sets npa to "1"; true or null leaves it out.
            // Likewise, rdp is set only when doNotTrackStatus is exactly true.
            if(crackleSettings.gdprConsent == false) {
                extras.putString("npa", "1")
            }

            if(crackleSettings.doNotTrackStatus == true) {
                extras.putInt("rdp", 1)
            }

            // mode is the position that loadBannerAd and loadUnifiedAd pass for a B, LB, AB, U, LU
            // or AU first format. The empty default adds no collapsible entry.
            if(mode.isNotEmpty()) {
                extras.putString("collapsible", mode)
            }
            adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)!!
        } catch (e: Throwable) {
            val msg = e.stackTraceToString()
            ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
        }
        // Builds from whatever the try blocks above managed to add.
        return adRequest.build()
    }

    /**
     * Inflates the binder's layout, fills each bound view from the matching NativeAd asset and
     * registers it on a new NativeAdView, then makes the inflated layout that view's only child. A
     * binder id of -1 marks an unbound slot, which is skipped. A bound slot whose asset is missing
     * is set INVISIBLE, so it keeps its space. Each slot has its own try, so one broken slot is
     * reported and the rest still fill.
     */
    override fun showNativeAd(context: Context, ad: CrackleNativeAd, crackleNativeAdViewBinder: CrackleNativeAdViewBinder): ViewGroup {
        try {
            val adObject = ad.ad
            if(adObject is NativeAd) {
                // Here nativeAd is the NativeAdView that gets returned, and nativeAdView below is
                // the inflated layout placed inside it.
                val nativeAd = NativeAdView(context)
                // The MediaView is created even when the binder has no media slot, in which case
                // it stays unused.
                val mediaView = MediaView(context)
                val layoutInflater = LayoutInflater.from(context)
                // Inflated with a null root, so layout_width and layout_height on the layout's
                // root element are not applied; addView below gives it the NativeAdView's default
                // params instead.
                val nativeAdView = layoutInflater.inflate(crackleNativeAdViewBinder.layoutResourceId, null)

                if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                    try {
                        val headline = nativeAdView.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                        if (adObject.headline != null) {
                            headline.text = adObject.headline
                            nativeAd.headlineView = headline
                        } else {
                            headline.visibility = View.INVISIBLE
                        }
                    } catch (e: Throwable) {
                        val msg = e.stackTraceToString()
                        MediationManager.reportSspException(msg, "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                    }
                }

                if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                    try {
                        val callToAction = nativeAdView.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                        // A call-to-action view that is not a TextView is registered without text,
                        // while a TextView, Button included, also gets the text. A missing
                        // callToAction hides whichever view it is.
                        if (callToAction !is TextView && adObject.callToAction != null) {
                            nativeAd.callToActionView = callToAction
                        } else if (callToAction is TextView && adObject.callToAction != null){
                            (callToAction as TextView).text = adObject.callToAction
                            nativeAd.callToActionView = callToAction
                        } else {
                            callToAction.visibility = View.INVISIBLE
                        }
                    } catch (e: Throwable) {
                        val msg = e.stackTraceToString()
                        MediationManager.reportSspException(msg, "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                    }
                }

                if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                    try {
                        // A fresh MediaView goes into the bound container. If the id is not in the
                        // layout, findViewById returns null and the safe call skips addView, but
                        // the MediaView is still registered without a parent.
                        val mediaContent = nativeAdView.findViewById<ViewGroup>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                        if (adObject.mediaContent != null) {
                            mediaView.mediaContent = adObject.mediaContent
                            mediaContent?.addView(mediaView)
                            nativeAd.mediaView = mediaView
                        } else {
                            mediaContent.visibility = View.INVISIBLE
                        }
                    } catch (e: Throwable) {
                        val msg = e.stackTraceToString()
                        MediationManager.reportSspException(msg, "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                    }
                }

                if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                    try {
                        val body = nativeAdView.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                        if (adObject.body != null) {
                            body.text = adObject.body
                            nativeAd.bodyView = body
                        } else {
                            body.visibility = View.INVISIBLE
                        }
                    } catch (e: Throwable) {
                        val msg = e.stackTraceToString()
                        MediationManager.reportSspException(msg, "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                    }
                }

                if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                    try {
                        // The icon's drawable is set directly; its URI is not loaded here.
                        val iconImage = nativeAdView.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                        if (adObject.icon != null) {
                            iconImage.setImageDrawable(adObject.icon?.drawable)
                            nativeAd.iconView = iconImage
                        } else {
                            iconImage.visibility = View.INVISIBLE
                        }
                    } catch (e: Throwable) {
                        val msg = e.stackTraceToString()
                        MediationManager.reportSspException(msg, "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                    }
                }

                // When the binder has no rating slot or the ad has no rating, nothing is done at
                // all, so the slot keeps the visibility declared in the layout.
                if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1 && adObject.starRating != null) {
                    try {
                        val starRatingContentView = nativeAdView.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                        val starRating = adObject.starRating
                        if (starRating != null) {
                            val starsFloat = starRating.toFloat()
                            // A rating of 4 or less hides the slot. Above 4, for example 4.5, a
                            // new five-star RatingBar showing 4.5 is appended to the container,
                            // which is registered as the star rating view. Failures in this slot
                            // are not reported.
                            if (starsFloat <= 4) {
                                starRatingContentView.visibility = View.INVISIBLE
                            } else {
                                starRatingContentView.visibility = View.VISIBLE

                                val starRatingView = RatingBar(context)
                                starRatingView.numStars = 5
                                starRatingView.rating = starsFloat
                                starRatingContentView.addView(starRatingView)
                                nativeAd.starRatingView = starRatingContentView
                            }
                        } else {
                            starRatingContentView?.visibility = View.INVISIBLE
                        }
                    } catch (e: Throwable) {
                    }
                }

                if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                    try {
                        val advertiser = nativeAdView.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)
                        // Store wins over advertiser. With both present, the store text is shown
                        // and registered as the store view; the advertiser text is used, as the
                        // advertiser view, only when store is null or empty.
                        val store = adObject.store
                        if (store != null && store.isNotEmpty()) {
                            advertiser.text = adObject.store
                            nativeAd.storeView = advertiser
                        } else {
                            val advertiserGAM = adObject.advertiser
                            if (advertiserGAM != null && advertiserGAM.isNotEmpty()) {
                                advertiser.text = adObject.advertiser
                                nativeAd.advertiserView = advertiser
                            } else {
                                advertiser.visibility = View.INVISIBLE
                            }
                        }
                    } catch (e: Throwable) {
                        val msg = e.stackTraceToString()
                        MediationManager.reportSspException(msg, "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
                    }
                }

                // setNativeAd runs after every asset view has been assigned. removeAllViews then
                // clears the new NativeAdView, which has no children yet, before the inflated
                // layout is added as its one child.
                nativeAd.setNativeAd(adObject)
                nativeAd.removeAllViews()
                nativeAd.addView(nativeAdView)

                return nativeAd
            } else {
                // A CrackleNativeAd wrapping something else is reported and falls through to the
                // empty FrameLayout, so callers always receive a ViewGroup.
                MediationManager.reportSspException("adNative=$ad", "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0")
            }
        } catch (e: Throwable) {
            val msg = e.stackTraceToString()
            ErrorReporter.reportError(LogMessageBuilder.appendSspName(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="), "&av=1.2.4.0", MediationManager, msg)
        }
        return FrameLayout(context)
    }

}
