/*
 * Adapts the Google Mobile Ads SDK (Ad Manager) to the SSP interface that MediationManager drives.
 * It reports which formats it supports, initialises the SDK, loads banner, native, unified,
 * interstitial, rewarded, rewarded interstitial and app open ads, and shows or destroys what it
 * loaded. Every load method builds its request with getAdManagerAdRequest, starts a primary
 * request and, where the format allows, add-on requests taken from addOnBannerAdUnitId. Loaded ads
 * are handed to MediationManager.addLoadedAd and later come back as the `ad` argument of the show
 * methods, which branch on its runtime type. Requests that feed one listener share an
 * AtomicInteger of pending requests and an AtomicBoolean set by the first success, so the
 * callbacks defined here call onAdLoaded only when they win that flag and report failure only when
 * the count reaches zero with the flag unset. Nearly every step catches Throwable and reports it
 * through MediationManager.reportSspException instead of throwing.
 */
package tech.jalvalor.s14

import android.app.Activity
import android.content.Context
import android.os.Bundle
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
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.ads.AdListenerAdapter
import tech.jalvalor.ads.AdManagerInterstitialLoadCallback
import tech.jalvalor.ads.AdManagerLoadCallback
import tech.jalvalor.ads.AppOpenLoadCallback
import tech.jalvalor.ads.BannerViewAdListener
import tech.jalvalor.ads.InlineViewAdListener
import tech.jalvalor.ads.InterstitialAdListener
import tech.jalvalor.ads.RewardedLoadCallback
import app.resources2.LayoutIds
import app.resources2.NativeViewIds
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import app.ads2.ErrorReporter
import app.ads2.LogMessageBuilder
import app.ads2.PaidEventReporter
import app.ads2.AdResponseReporter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import kotlin.jvm.internal.Ref
import callbacks.ImpressionCallback
import callbacks.PaidEventCallback

/**
 * Google Ad Manager adapter: ad load listeners and full-screen content callbacks.
 */
@Keep
class ZZS14 : SSP {
    /**
     * Returns true for the six banner formats B, LB, RB, LeB, CB and AB and for the full-screen
     * formats I, R, RI and AO, checked with `is`. Any other format, such as N or the unified U
     * formats, returns false.
     */
    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return (adFormat is AdFormat.B || adFormat is AdFormat.LB || adFormat is AdFormat.RB || adFormat is AdFormat.LeB || adFormat is AdFormat.CB || adFormat is AdFormat.AB
                || adFormat is AdFormat.I || adFormat is AdFormat.R || adFormat is AdFormat.RI || adFormat is AdFormat.AO)
    }

    /**
     * Returns true whatever adFormat is passed. The sizes actually requested for a format are
     * chosen later by toAdManagerAdSize, which falls back to AdSize.BANNER alone for any format it
     * does not list, so an unexpected format still gets a request.
     */
    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return true
    }

    override fun isNativeAdSupported(): Boolean {
        return true
    }

    override fun isAppOpenSupported(): Boolean {
        return true
    }

    override fun isInterstitialSupported(): Boolean {
        return true
    }

    override fun isRewardedSupported(): Boolean {
        return true
    }

    override fun isCachingSupported(): Boolean {
        return true
    }

    override fun isRewardedInterstitialSupported(): Boolean {
        return true
    }

    override fun canSetFloorPriceProgrammatically(): Boolean {
        return true
    }

    override fun isAdAttributionEnabled(): Boolean {
        return false
    }

    override fun isBidSupported(): Boolean {
        return false
    }

    override fun isInitRequired(): Boolean {
        return false
    }

    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        impressionCallback: () -> Unit
    ) {
        // The whole setup is handed to TaskExecutor.runBackgroundTask. An exception anywhere in
        // the block is reported and swallowed, so init never throws to its caller, and a failure
        // in one step skips every later step of the block.
        TaskExecutor.runBackgroundTask {
            try {
                // impressionCallback is invoked first, before the child-directed check and before
                // the SDK is initialised. If it throws, neither the request configuration nor
                // MobileAds.initialize runs, and the exception is only reported.
                impressionCallback.invoke()
                val childDirectedTreatment = CrackleSettings.isChildUser
                // isChildUser is compared with true, so both false and null leave the global
                // request configuration as it is.
                if (childDirectedTreatment == true) {
                    // toBuilder starts from the current global RequestConfiguration, so any
                    // settings already placed on it by other code are kept and only the
                    // child-directed tag is changed.
                    val requestConfiguration =
                        MobileAds.getRequestConfiguration().toBuilder()
                            .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
                            .build()
                    MobileAds.setRequestConfiguration(requestConfiguration)
                }
                // Initialisation comes after the request configuration is updated, so the
                // child-directed tag is already in place when the SDK starts. MobileAds.initialize
                // is called with the context as passed, without converting it to the application
                // context.
                MobileAds.initialize(context)
            } catch (e_: Throwable) {
                // Every error report in this class passes a context string built the same way:
                // "ssp=s" followed by getName(), which gives "s14", then the core version, the
                // runtime SDK version from MobileAds.getVersion and the adapter version, joined as
                // query-style key=value pairs.
                MediationManager.reportSspException(
                    e_.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
            }
        }
    }

    /**
     * Builds a NativeAdView for a CrackleNativeAd whose wrapped object is a Google NativeAd. The
     * binder's layout is inflated, each bound asset view is filled and registered on the
     * NativeAdView, and the inflated tree then becomes its only child. A binder id of -1 means the
     * asset is not bound and its block is skipped. Each asset sits in its own try block, so a
     * missing or wrongly typed view drops only that asset and is reported while the others are
     * still bound. Any other wrapped type, or an exception outside the asset blocks, yields an
     * empty FrameLayout.
     */
    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            // ad.ad holds the SDK object. convertToCrackleNativeAd stores the NativeAd in that
            // field, so every native ad converted in this class takes the first branch.
            val adManagerNativeAd = ad.ad
            if (adManagerNativeAd is NativeAd) {
                val nativeAdView = NativeAdView(context)
                // One MediaView is created on each call. It is attached only when the binder has a
                // media container and the ad has media content; otherwise it is created and
                // discarded.
                val mediaView = MediaView(context)
                val inflater = LayoutInflater.from(context)
                // The layout is inflated with a null root, so the root view's XML layout
                // attributes are not turned into LayoutParams here. vg is attached to the
                // NativeAdView only after every asset has been registered.
                val vg = inflater.inflate(crackleNativeAdViewBinder.layoutResourceId, null)
                try {
                    // If the id is set but not present in the inflated layout, findViewById
                    // returns null and the text assignment throws. The catch below reports it and
                    // the headline is left unregistered, while the following assets are still
                    // processed.
                    if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                        val headlineTv = vg.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                        if (adManagerNativeAd.headline != null) {
                            headlineTv.text = adManagerNativeAd.headline
                            nativeAdView.headlineView = headlineTv
                        } else {
                            // Visibility 4 is View.INVISIBLE: the view keeps its space in the
                            // layout but draws nothing, so the layout does not shift when an asset
                            // is absent. The same value hides every missing asset below.
                            headlineTv.visibility = 4
                        }
                    }
                } catch (e: Throwable) {
                    MediationManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                        val astView = vg.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                        // The call-to-action view may be any View. A non-TextView is registered as
                        // the clickable call to action without text; a TextView also receives the
                        // text. With no call to action in the ad, the view is hidden whatever its
                        // type.
                        if (astView !is TextView && adManagerNativeAd.callToAction != null) {
                            nativeAdView.callToActionView = astView
                        } else if (astView is TextView && adManagerNativeAd.callToAction != null) {
                            astView.text = adManagerNativeAd.callToAction
                            nativeAdView.callToActionView = astView
                        } else {
                            astView.visibility = 4
                        }
                    }
                } catch (e: Throwable) {
                    MediationManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                        val mediaGroup = vg.findViewById<ViewGroup>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                        // With media content, the MediaView gets that content, is added to the
                        // bound container and is registered. The `?.` means a null container skips
                        // only the addView, so the MediaView is registered but not in the tree.
                        // Without media content the container is hidden.
                        if (adManagerNativeAd.mediaContent != null) {
                            mediaView.mediaContent = adManagerNativeAd.mediaContent
                            mediaGroup?.addView(mediaView)
                            nativeAdView.mediaView = mediaView
                        } else {
                            mediaGroup.visibility = 4
                        }
                    }
                } catch (e: Throwable) {
                    MediationManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                        val bodyTv = vg.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                        if (adManagerNativeAd.body != null) {
                            bodyTv.text = adManagerNativeAd.body
                            nativeAdView.bodyView = bodyTv
                        } else {
                            bodyTv.visibility = 4
                        }
                    }
                } catch (e: Throwable) {
                    MediationManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                        val adIvIv = vg.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                        if (adManagerNativeAd.icon != null) {
                            // icon?.drawable can be null even when an icon exists. In that case
                            // the ImageView is cleared but still registered as the icon view.
                            adIvIv.setImageDrawable(adManagerNativeAd.icon?.drawable)
                            nativeAdView.iconView = adIvIv
                        } else {
                            adIvIv.visibility = 4
                        }
                    }
                } catch (e: Throwable) {
                    MediationManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
                try {
                    // The rating block runs only when the binder binds a rating container and the
                    // ad has a star rating. If the ad has no rating, the container keeps the
                    // visibility it was inflated with.
                    if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1 && adManagerNativeAd.starRating != null) {
                        // Failures while filling the rating view are ignored
                        try {
                            val ratingVg = vg.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                            adManagerNativeAd.starRating?.toFloat()?.let {
                                // Ratings of 4 or less hide the container, so only ratings above 4
                                // are shown. For example, 4.5 adds a five-star RatingBar filled to
                                // 4.5, while 4.0 hides the container.
                                if (it <= 4) {
                                    ratingVg.visibility = 4
                                } else {
                                    ratingVg.visibility = 0

                                    val starRating = RatingBar(context)
                                    starRating.numStars = 5
                                    starRating.rating = it
                                    // A new RatingBar is added to the container on each call. The
                                    // container, not the RatingBar, is registered as the star
                                    // rating view.
                                    ratingVg.addView(starRating)

                                    nativeAdView.starRatingView = ratingVg
                                }
                            } ?: let {
                                // This elvis branch runs only when starRating is null at this
                                // point. The `let` above returns Unit, which is never null, so a
                                // rating that reached the `let` never hides the container here.
                                ratingVg.visibility = 4
                            }
                        } catch (e: Throwable) {
                        }
                    }
                } catch (e: Throwable) {
                    MediationManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                        val advertiserTv =
                            vg.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)
                        // The store name takes precedence. A non-empty store is shown and
                        // registered as the store view. Only if the store is null or empty is a
                        // non-empty advertiser shown and registered as the advertiser view. If
                        // both are empty the view is hidden. Example: store "S" and advertiser "A"
                        // shows "S".
                        if (!adManagerNativeAd.store.isNullOrEmpty()) {
                            advertiserTv.text = adManagerNativeAd.store
                            nativeAdView.storeView = advertiserTv
                        } else if (!adManagerNativeAd.advertiser.isNullOrEmpty()) {
                            advertiserTv.text = adManagerNativeAd.advertiser
                            nativeAdView.advertiserView = advertiserTv
                        } else {
                            advertiserTv.visibility = 4
                        }
                    }
                } catch (e: Throwable) {
                    MediationManager.reportSspException(
                        e.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
                // setNativeAd is called after every asset view has been registered, so it is given
                // the complete set. The inflated tree is attached only afterwards.
                nativeAdView.setNativeAd(adManagerNativeAd)
                // removeAllViews empties the NativeAdView so the inflated layout becomes its
                // single child. The MediaView, when used, sits inside vg and not directly under
                // nativeAdView.
                nativeAdView.removeAllViews()
                nativeAdView.addView(vg)
                return nativeAdView
            } else {
                // A CrackleNativeAd that does not wrap a NativeAd is reported with its string form
                // and falls through to the empty FrameLayout below.
                MediationManager.reportSspException(
                    "adNative=$ad",
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
            }
        } catch (e_: Throwable) {
            MediationManager.reportSspException(
                e_.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        // Callers always get a ViewGroup back. An empty FrameLayout here means nothing could be
        // rendered, and the error has already been reported.
        return FrameLayout(context)
    }

    /**
     * Loads an Ad Manager interstitial for adUnitId and, for each FSN entry in
     * addOnBannerAdUnitId, a native ad stored under AdFormat.I. showInterstitialAd can then show
     * that native ad through its CrackleNativeAd branch. All requests share one pending counter
     * and one loaded flag. Every other add-on format is reported and counted as an immediate
     * failure, so the counter can still reach zero.
     */
    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (PaidEventCallback),
        floorPrice: Double,
        sspKey: Any,
        addOnBannerAdUnitId: Map<AdFormat, String>,
        backFillAdUnitLoadTimeOut: Long,
        bundle: Bundle,
        refreshInterval: Int,
        adapterSSPKey: String
    ) {
        // The whole body runs through TaskExecutor.runOnMainThread. The primary load is started
        // before any add-on entry is examined.
        TaskExecutor.runOnMainThread {
            try {
                val flag = AtomicBoolean(false)
                // The counter starts at one per map entry plus one for the primary request, so it
                // reaches zero only when every request has reported failure. Example: a map with
                // one FSN and one unsupported entry gives 3. The unsupported entry drops it to 2
                // at once, and failures of the primary and FSN requests take it to 0. That fires
                // onAdFailedToLoad unless flag was already set.
                val successCount = AtomicInteger(addOnBannerAdUnitId.size + 1)
                // AdManagerLoadCallback is given the shared counter and flag, so the primary
                // request's outcome is tallied with the add-ons. It also gets `this` for the
                // network name and refreshInterval and adapterSSPKey for storage.
                AdManagerInterstitialAd.load(
                    context,
                    adUnitId,
                    getAdManagerAdRequest(floorPrice, bundle),
                    AdManagerLoadCallback(
                        successCount,
                        flag,
                        crackleAdListener,
                        context,
                        floorPrice,
                        this,
                        refreshInterval,
                        adapterSSPKey,
                        paidEventCallback
                    )
                )
                for ((adFormat, adId) in addOnBannerAdUnitId) {
                    when (adFormat) {
                        is AdFormat.FSN -> {
                            // An empty id is never requested. It is reported and counted as failed
                            // straight away in the else branch.
                            if (adId.isNotEmpty()) {
                                // The native loader is built and started inside a background task,
                                // so the main-thread loop goes on to the next entry without
                                // waiting for it.
                                TaskExecutor.runBackgroundTask {
                                    val adLoader = AdLoader.Builder(context, adId)
                                        .forNativeAd {
                                            val responseInfo = it.responseInfo
                                            if (responseInfo != null) {
                                                MediationManager.processGamInteraction(context, responseInfo.toString())
                                            }
                                            // Native add-ons carry no size, so the CrackleAd is
                                            // created with the request's floor price and a width
                                            // and height of 0.
                                            val myAd = CrackleAd(
                                                floorPrice,
                                                0,
                                                0
                                            )

                                            // Stored under AdFormat.I, not FSN, so the native ad
                                            // joins the interstitial slot. The refresh value falls
                                            // back to 55 when refreshInterval is zero or negative,
                                            // and an empty string is passed as the unique id.
                                            MediationManager.addLoadedAd(
                                                context.applicationContext,
                                                getName(),
                                                AdFormat.I,
                                                convertToCrackleNativeAd(
                                                    it,
                                                    context
                                                ),
                                                if (refreshInterval > 0) refreshInterval else 55,
                                                adapterSSPKey,
                                                myAd,
                                                ""
                                            )
                                            // valueMicros is in millionths: 2,500,000 micros gives 2.5.
                                            it.setOnPaidEventListener { paidEvent ->
                                                paidEventCallback.invoke(paidEvent.valueMicros / 1000000.0)
                                            }
                                            // compareAndSet lets only the first successful
                                            // request, primary or add-on, call onAdLoaded. A later
                                            // success is still stored with addLoadedAd but does
                                            // not notify the listener again.
                                            if (flag.compareAndSet(false, true)) {
                                                crackleAdListener.onAdLoaded(floorPrice)
                                            }
                                        }
                                        .withAdListener(
                                            InterstitialAdListener(
                                                successCount,
                                                flag,
                                                crackleAdListener,
                                                context,
                                                impressionCallback
                                            )
                                        )
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()
                                    // The add-on request uses the same floor price and bundle as
                                    // the primary request and has no collapsible position.
                                    adLoader.loadAd(getAdManagerAdRequest(floorPrice, bundle))
                                }
                            } else {
                                MediationManager.reportSspException(
                                    "ad unit Id empty = $adId for format = $adFormat" +
                                            " in interstitial",
                                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )

                                // Both conditions are checked on every decrement. Reaching zero
                                // after an ad has already loaded stays silent, and a counter still
                                // above zero waits for the remaining requests.
                                if (successCount.decrementAndGet() == 0 && !flag.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }

                        else -> {
                            // Formats other than FSN are not loaded as interstitial add-ons. They
                            // are reported with their id and counted as failed so the counter can
                            // still reach zero.
                            MediationManager.reportSspException(
                                "unsupported ad format to call in interstitial, " +
                                        " ad unit Id = $adId ad format = $adFormat",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )
                            if (successCount.decrementAndGet() == 0 && !flag.get()) {
                                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }

                }
            } catch (e_: Throwable) {
                MediationManager.reportSspException(
                    e_.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                // An exception while starting the requests fails the whole load at once, without
                // consulting the counter or flag. Requests started before the exception may still
                // call the listener later.
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Loads a single native ad with no add-ons, so no counter or flag is used. Each native ad the
     * loader delivers is stored under AdFormat.N with a unique id and calls onAdLoaded.
     * AdViewListener forwards each failure straight to the listener.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (PaidEventCallback),
        floorPrice: Double,
        sspKey: Any,
        backFillAdUnitLoadTimeOut: Long,
        bundle: Bundle,
        bannerRefreshInterval: Int,
        adapterSSPKey: String,
        bannerUniqueId: String
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                // The id is kept in a shared reference because both the load callback and
                // NativeAdListener read it, and the load callback rewrites it.
                val uniqueIdAtomic = Ref.ObjectRef<String>().apply { element = bannerUniqueId }
                val adLoader = AdLoader.Builder(context, adUnitId)
                    .forNativeAd { unifiedNativeAd ->
                        uniqueIdAtomic.element = uniqueIdAtomic.element + "_" + System.currentTimeMillis()
                        val responseInfo = unifiedNativeAd.responseInfo
                        if (responseInfo != null) {
                            MediationManager.processGamInteraction(context, responseInfo.toString())
                        }
                        val myAd = CrackleAd(floorPrice, 0, 0)
                        // The id passed here already has "_" and the current time in milliseconds
                        // appended, so "b1" becomes "b1_<millis>". Because the suffix is appended
                        // to the shared value, a second native ad from the same loader would carry
                        // "b1_<millis1>_<millis2>".
                        MediationManager.addLoadedAd(
                            context.applicationContext,
                            getName(),
                            AdFormat.N,
                            convertToCrackleNativeAd(unifiedNativeAd, context),
                            if (bannerRefreshInterval > 0) bannerRefreshInterval else 55,
                            adapterSSPKey,
                            myAd,
                            uniqueIdAtomic.element
                        )
                        // The paid value is converted from micros to a Double with the same
                        // division as in loadInterstitialAd, and then handed to paidEventCallback.
                        unifiedNativeAd.setOnPaidEventListener { paidEvent ->
                            paidEventCallback.invoke(paidEvent.valueMicros / 1000000.0)
                        }
                        // onAdLoaded is called for every native ad this loader delivers, without
                        // any flag.
                        crackleAdViewAdListener.onAdLoaded(floorPrice)
                    }
                    .withAdListener(
                        AdViewListener(
                            crackleAdViewAdListener,
                            context,
                            uniqueIdAtomic,
                            impressionCallback
                        )
                    )
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
                adLoader.loadAd(getAdManagerAdRequest(floorPrice, bundle))
            } catch (e_: Throwable) {
                MediationManager.reportSspException(
                    e_.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                // Reached when building or starting the loader throws. In that case
                // onAdFailedToLoad is called once, with the internal error.
                crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (PaidEventCallback),
        floorPrice: Double,
        sspKey: Any,
        addOnBannerAdUnitId: Map<AdFormat, String>,
        backFillAdUnitLoadTimeOut: Long,
        bundle: Bundle,
        refreshInterval: Int,
        adapterSSPKey: String
    ) {
        TaskExecutor.runOnMainThread {
            try {
                val flag = AtomicBoolean(false)
                // One slot per map entry plus one for the primary request. Every branch below that
                // does not start a request decrements exactly once.
                val successCount = AtomicInteger(addOnBannerAdUnitId.size + 1)

                RewardedAd.load(
                    context,
                    adUnitId,
                    getAdManagerAdRequest(floorPrice, bundle),
                    RewardedLoadCallback(
                        successCount,
                        flag,
                        crackleAdListener,
                        context,
                        floorPrice,
                        this,
                        refreshInterval,
                        adapterSSPKey,
                        paidEventCallback
                    )
                )

                for ((adFormat, adId) in addOnBannerAdUnitId) {
                    when (adFormat) {
                        is AdFormat.I -> {
                            if (adId.isNotEmpty()) {
                                // The interstitial add-on uses AdManagerInterstitialLoadCallback,
                                // not the AdManagerInterstitialLoadCallback2 class defined in this
                                // file, and is given the same counter and flag.
                                AdManagerInterstitialAd.load(
                                    context,
                                    adId,
                                    getAdManagerAdRequest(floorPrice, bundle),
                                    AdManagerInterstitialLoadCallback(
                                        successCount,
                                        flag,
                                        crackleAdListener,
                                        context,
                                        floorPrice,
                                        this,
                                        refreshInterval,
                                        adapterSSPKey,
                                        paidEventCallback
                                    )
                                )
                            } else {
                                MediationManager.reportSspException(
                                    "ad unit Id empty = $adId for format = $adFormat" +
                                            " in rewarded",
                                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )

                                if (successCount.decrementAndGet() == 0 && !flag.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }

                        is AdFormat.FSN -> {
                            if (adId.isNotEmpty()) {
                                TaskExecutor.runBackgroundTask {
                                    val adLoader = AdLoader.Builder(context, adId)
                                        .forNativeAd {
                                            val responseInfo = it.responseInfo
                                            if (responseInfo != null) {
                                                MediationManager.processGamInteraction(context, responseInfo.toString())
                                            }
                                            val myAd = CrackleAd(
                                                floorPrice,
                                                0,
                                                0
                                            )

                                            // Stored under AdFormat.R, so showRewardedAd shows
                                            // this native ad through its CrackleNativeAd branch.
                                            // That branch passes the reward listener on to
                                            // MediationManager.showFullScreenAd.
                                            MediationManager.addLoadedAd(
                                                context.applicationContext,
                                                getName(),
                                                AdFormat.R,
                                                convertToCrackleNativeAd(
                                                    it,
                                                    context
                                                ),
                                                if (refreshInterval > 0) refreshInterval else 55,
                                                adapterSSPKey,
                                                myAd,
                                                ""
                                            )

                                            it.setOnPaidEventListener { paidEvent ->
                                                paidEventCallback.invoke(paidEvent.valueMicros / 1000000.0)
                                            }
                                            // Same first-success guard as the other requests of
                                            // this slot: whichever request loads first notifies
                                            // the listener.
                                            if (flag.compareAndSet(false, true)) {
                                                crackleAdListener.onAdLoaded(floorPrice)
                                            }
                                        }
                                        .withAdListener(
                                            CountingAdListener(
                                                successCount,
                                                flag,
                                                crackleAdListener,
                                                context,
                                                impressionCallback
                                            )
                                        )
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()
                                    adLoader.loadAd(getAdManagerAdRequest(floorPrice, bundle))
                                }
                            } else {
                                MediationManager.reportSspException(
                                    "ad unit Id empty = $adId for format = $adFormat" +
                                            " in rewarded",
                                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )

                                if (successCount.decrementAndGet() == 0 && !flag.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }

                        is AdFormat.RI -> {
                            if (adId.isNotEmpty()) {
                                // RewardedLoadCallback2 stores the rewarded interstitial under
                                // AdFormat.R. RewardedInterstitialLoadCallback would store it
                                // under RI instead.
                                RewardedInterstitialAd.load(
                                    context,
                                    adId,
                                    getAdManagerAdRequest(floorPrice, bundle),
                                    RewardedLoadCallback2(
                                        successCount,
                                        flag,
                                        crackleAdListener,
                                        context,
                                        floorPrice,
                                        this,
                                        refreshInterval,
                                        adapterSSPKey,
                                        paidEventCallback
                                    )
                                )
                            } else {
                                MediationManager.reportSspException(
                                    "ad unit Id empty = $adId for format = $adFormat" +
                                            " in rewarded",
                                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )

                                if (successCount.decrementAndGet() == 0 && !flag.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }

                        else -> {
                            // Any format other than I, FSN and RI is not loaded for rewarded. It
                            // is reported and counted as a failure.
                            MediationManager.reportSspException(
                                "unsupported ad format to call in rewarded, " +
                                        " ad unit Id = $adId ad format = $adFormat",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )

                            if (successCount.decrementAndGet() == 0 && !flag.get()) {
                                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }

                }
            } catch (e_: Throwable) {
                MediationManager.reportSspException(
                    e_.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                // A thrown exception fails the load immediately, even if some requests are already
                // in flight.
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Loads a banner slot with one AdLoader that accepts both a native ad and an Ad Manager banner
     * view in the sizes of every format in adFormat. An optional second native loader is started
     * for the FSN add-on id. Native responses are rendered into a fixed-size container by
     * bannerNative, while banner views are stored as they come. Only adFormat[0] decides the
     * collapsible position, the stored format and the native layout.
     */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (PaidEventCallback),
        floorPrice: Double,
        sspKey: Any,
        addOnBannerAdUnitId: Map<AdFormat, String>,
        backFillAdUnitLoadTimeOut: Long,
        bundle: Bundle,
        refreshInterval: Int,
        addOn: Boolean,
        adapterSSPKey: String,
        bannerUniqueId: String
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                val flag = AtomicBoolean(false)
                // Example: a map {FSN: "", I: "u"} gives 1, because the FSN id is empty. The FSN
                // loader is then skipped, so one failure of the primary request is enough to end
                // the load.
                val successCount = AtomicInteger(if (addOnBannerAdUnitId[AdFormat.FSN].isNullOrEmpty()) 1 else 2)

                // An empty adFormat list makes this index throw. The catch below turns that into
                // onAdFailedToLoad.
                val mediaVendorAd = adFormat[0]
                // B, LB and AB pass their position on as the collapsible network extra. Every
                // other first format sends no collapsible value.
                val con = when (mediaVendorAd) {
                    is AdFormat.B -> getAdManagerAdRequest(
                        floorPrice, bundle,
                        mediaVendorAd.position
                    )

                    is AdFormat.LB -> {
                        getAdManagerAdRequest(
                            floorPrice, bundle,
                            mediaVendorAd.position
                        )
                    }

                    is AdFormat.AB -> {
                        getAdManagerAdRequest(
                            floorPrice, bundle,
                            mediaVendorAd.position
                        )
                    }

                    else -> {
                        getAdManagerAdRequest(
                            floorPrice, bundle,
                            ""
                        )
                    }
                }
                // A fresh Ref is made per call and shared by both loaders and by both banner
                // listeners, so they all append to and read the same id.
                val uniqueIdAtomic = Ref.ObjectRef<String>().apply { element = bannerUniqueId }
                // The banner sizes offered are the concatenation of toAdManagerAdSize for every
                // format in the list, duplicates included. For [B, LB] that is BANNER, 300x50,
                // LARGE_BANNER, BANNER, 300x50 and 300x100.
                val adLoader = AdLoader.Builder(context, adUnitId)
                    .forNativeAd { unifiedNativeAd ->
                        uniqueIdAtomic.element = uniqueIdAtomic.element + "_" + System.currentTimeMillis()
                        // bannerNative renders the native ad, stores it and checks the shared flag
                        // for native responses.
                        bannerNative(
                            context,
                            adFormat,
                            floorPrice,
                            refreshInterval,
                            adapterSSPKey,
                            flag,
                            crackleAdViewAdListener,
                            paidEventCallback,
                            unifiedNativeAd,
                            uniqueIdAtomic.element
                        )
                    }
                    .forAdManagerAdView({ unifiedAdBanner ->
                        uniqueIdAtomic.element = uniqueIdAtomic.element + "_" + System.currentTimeMillis()
                        // A banner view still attached to a parent is detached by clearing that
                        // parent. This removes every child of the parent, not only this banner.
                        if (unifiedAdBanner.parent != null) {
                            (unifiedAdBanner.parent as? ViewGroup)?.removeAllViews()
                        }
                        // Width and height come from the served AdSize. The values 320 and 250 are
                        // used only when adSize is null.
                        val myAd = CrackleAd(
                            floorPrice,
                            unifiedAdBanner.adSize?.width ?: 320,
                            unifiedAdBanner.adSize?.height ?: 250
                        )
                        val responseInfo = unifiedAdBanner.responseInfo
                        if (responseInfo != null) {
                            MediationManager.processGamInteraction(context, responseInfo.toString())
                        }
                        // The banner view itself, wrapped in a one-element list, is stored under
                        // adFormat[0] with the current unique id.
                        MediationManager.addLoadedAd(
                            context.applicationContext,
                            getName(),
                            adFormat[0],
                            listOf(
                                unifiedAdBanner
                            ),
                            if (refreshInterval > 0) refreshInterval else 55,
                            adapterSSPKey,
                            myAd,
                            uniqueIdAtomic.element
                        )
                        unifiedAdBanner.setOnPaidEventListener { paidEvent ->
                            paidEventCallback.invoke(paidEvent.valueMicros / 1000000.0)
                        }
                        // Whether the banner view or a native ad from either loader arrives first,
                        // only the first one notifies the listener.
                        if (flag.compareAndSet(false, true)) {
                            crackleAdViewAdListener.onAdLoaded(floorPrice)
                        }
                    }, *adFormat.flatMap { it.toAdManagerAdSize(context) }.toTypedArray())
                    .withAdListener(
                        BannerViewAdListener(
                            successCount,
                            flag,
                            crackleAdViewAdListener,
                            context,
                            uniqueIdAtomic,
                            impressionCallback
                        )
                    )
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
                // The primary request uses the request built above for adFormat[0], including its
                // collapsible extra.
                adLoader.loadAd(con)

                // Of all the add-on entries, only FSN is loaded for banners. successCount counts
                // the primary request and a non-empty FSN request only.
                addOnBannerAdUnitId[AdFormat.FSN]?.let {
                    // An FSN entry with an empty id is skipped without touching the counter. This
                    // matches the initial value of 1 computed for that case.
                    if (it.isNotEmpty()) {
                        val adLoader = AdLoader.Builder(context, it)
                            .forNativeAd { unifiedNativeAd ->
                                uniqueIdAtomic.element = uniqueIdAtomic.element + "_" + System.currentTimeMillis()
                                bannerNative(
                                    context,
                                    adFormat,
                                    floorPrice,
                                    refreshInterval,
                                    adapterSSPKey,
                                    flag,
                                    crackleAdViewAdListener,
                                    paidEventCallback,
                                    unifiedNativeAd,
                                    uniqueIdAtomic.element
                                )
                            }
                            .withAdListener(
                                InlineViewAdListener(
                                    successCount,
                                    flag,
                                    crackleAdViewAdListener,
                                    context,
                                    uniqueIdAtomic,
                                    impressionCallback
                                )
                            )
                            .withNativeAdOptions(NativeAdOptions.Builder().build())
                            .build()
                        // This request carries no collapsible position, even when the primary
                        // request has one.
                        adLoader.loadAd(
                            getAdManagerAdRequest(
                                floorPrice,
                                bundle
                            )
                        )
                    }
                }

            } catch (e_: Throwable) {
                MediationManager.reportSspException(
                    e_.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                // If the exception comes after the first loadAd, that request may still report
                // through its listeners as well as this failure.
                crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Loads an app open ad plus FSN native add-ons, which are stored under AdFormat.AO. Every
     * other add-on format is reported and counted as failed. AppOpenLoadCallback takes the same
     * values as the other load callbacks but in a different order, with the counter last.
     */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (PaidEventCallback),
        floorPrice: Double,
        sspKey: Any,
        addOnBannerAdUnitId: Map<AdFormat, String>,
        backFillAdUnitLoadTimeOut: Long,
        bundle: Bundle,
        refreshInterval: Int,
        adapterSSPKey: String
    ) {
        TaskExecutor.runOnMainThread {
            try {
                val flag = AtomicBoolean(false)
                val successCount = AtomicInteger(addOnBannerAdUnitId.size + 1)
                // The primary app open request shares the counter and flag with the FSN loaders
                // started below.
                AppOpenAd.load(
                    context,
                    adUnitId,
                    getAdManagerAdRequest(floorPrice, bundle),
                    AppOpenLoadCallback(
                        context,
                        floorPrice,
                        this,
                        refreshInterval,
                        adapterSSPKey,
                        flag,
                        crackleAdListener,
                        paidEventCallback,
                        successCount
                    )
                )

                for ((adFormat, adId) in addOnBannerAdUnitId) {
                    when (adFormat) {
                        is AdFormat.FSN -> {
                            if (adId.isNotEmpty()) {
                                TaskExecutor.runBackgroundTask {
                                    val adLoader = AdLoader.Builder(context, adId)
                                        .forNativeAd {
                                            val responseInfo = it.responseInfo
                                            if (responseInfo != null) {
                                                MediationManager.processGamInteraction(context, responseInfo.toString())
                                            }
                                            val myAd = CrackleAd(
                                                floorPrice,
                                                0,
                                                0
                                            )

                                            // Stored under AdFormat.AO, so showAppOpenAd shows
                                            // this native ad through its CrackleNativeAd branch.
                                            MediationManager.addLoadedAd(
                                                context.applicationContext,
                                                getName(),
                                                AdFormat.AO,
                                                convertToCrackleNativeAd(
                                                    it,
                                                    context
                                                ),
                                                if (refreshInterval > 0) refreshInterval else 55,
                                                adapterSSPKey,
                                                myAd,
                                                ""
                                            )

                                            it.setOnPaidEventListener { paidEvent ->
                                                paidEventCallback.invoke(paidEvent.valueMicros / 1000000.0)
                                            }
                                            // Only the first success of the slot, app open or
                                            // native, reaches onAdLoaded.
                                            if (flag.compareAndSet(false, true)) {
                                                crackleAdListener.onAdLoaded(floorPrice)
                                            }
                                        }
                                        .withAdListener(
                                            AdListenerAdapter(
                                                successCount,
                                                flag,
                                                crackleAdListener,
                                                context,
                                                impressionCallback
                                            )
                                        )
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()
                                    adLoader.loadAd(getAdManagerAdRequest(floorPrice, bundle))
                                }
                            } else {
                                MediationManager.reportSspException(
                                    "ad unit Id empty = $adId for format = $adFormat" +
                                            " in rewarded interstitial",
                                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )

                                if (successCount.decrementAndGet() == 0 && !flag.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }

                        else -> {
                            MediationManager.reportSspException(
                                "unsupported ad format to call in app open, " +
                                        " ad unit Id = $adId ad format = $adFormat",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )

                            // An unsupported app open add-on is counted as failed straight away.
                            if (successCount.decrementAndGet() == 0 && !flag.get()) {
                                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }

                }
            } catch (e_: Throwable) {
                // In this method an exception while starting the loads is reported and fails the
                // load.
                MediationManager.reportSspException(
                    e_.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (PaidEventCallback),
        floorPrice: Double,
        sspKey: Any,
        addOnBannerAdUnitId: Map<AdFormat, String>,
        backFillAdUnitLoadTimeOut: Long,
        bundle: Bundle,
        refreshInterval: Int,
        adapterSSPKey: String
    ) {
        TaskExecutor.runOnMainThread {
            try {
                val flag = AtomicBoolean(false)
                val successCount = AtomicInteger(addOnBannerAdUnitId.size + 1)

                // RewardedInterstitialLoadCallback, defined below, receives refreshInterval as its
                // priority. It stores the ad under AdFormat.RI, using 230 when that value is not
                // positive.
                RewardedInterstitialAd.load(
                    context,
                    adUnitId,
                    getAdManagerAdRequest(floorPrice, bundle),
                    RewardedInterstitialLoadCallback(
                        successCount,
                        flag,
                        crackleAdListener,
                        context,
                        floorPrice,
                        this,
                        refreshInterval,
                        adapterSSPKey,
                        paidEventCallback
                    )
                )

                for ((adFormat, adId) in addOnBannerAdUnitId) {
                    when (adFormat) {
                        is AdFormat.I -> {
                            if (adId.isNotEmpty()) {
                                // The ...2 callback is used here, so the interstitial is stored
                                // under RI rather than the format that
                                // AdManagerInterstitialLoadCallback uses.
                                AdManagerInterstitialAd.load(
                                    context,
                                    adId,
                                    getAdManagerAdRequest(floorPrice, bundle),
                                    AdManagerInterstitialLoadCallback2(
                                        successCount,
                                        flag,
                                        crackleAdListener,
                                        context,
                                        floorPrice,
                                        this,
                                        refreshInterval,
                                        adapterSSPKey,
                                        paidEventCallback
                                    )
                                )
                            } else {
                                MediationManager.reportSspException(
                                    "ad unit Id empty = $adId for format = $adFormat" +
                                            " in rewarded interstitial",
                                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )

                                if (successCount.decrementAndGet() == 0 && !flag.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }

                        is AdFormat.FSN -> {
                            if (adId.isNotEmpty()) {
                                TaskExecutor.runBackgroundTask {
                                    val adLoader = AdLoader.Builder(context, adId)
                                        .forNativeAd {
                                            val responseInfo = it.responseInfo
                                            if (responseInfo != null) {
                                                MediationManager.processGamInteraction(context, responseInfo.toString())
                                            }
                                            val myAd = CrackleAd(
                                                floorPrice,
                                                0,
                                                0
                                            )

                                            // Stored under AdFormat.RI, so
                                            // showRewardedInterstitialAd shows this native ad with
                                            // the reward listener.
                                            MediationManager.addLoadedAd(
                                                context.applicationContext,
                                                getName(),
                                                AdFormat.RI,
                                                convertToCrackleNativeAd(
                                                    it,
                                                    context
                                                ),
                                                if (refreshInterval > 0) refreshInterval else 55,
                                                adapterSSPKey,
                                                myAd,
                                                ""
                                            )

                                            it.setOnPaidEventListener { paidEvent ->
                                                paidEventCallback.invoke(paidEvent.valueMicros / 1000000.0)
                                            }
                                            if (flag.compareAndSet(false, true)) {
                                                crackleAdListener.onAdLoaded(floorPrice)
                                            }
                                        }
                                        .withAdListener(
                                            CountingAdListener(
                                                successCount,
                                                flag,
                                                crackleAdListener,
                                                context,
                                                impressionCallback
                                            )
                                        )
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()
                                    adLoader.loadAd(getAdManagerAdRequest(floorPrice, bundle))
                                }
                            } else {
                                MediationManager.reportSspException(
                                    "ad unit Id empty = $adId for format = $adFormat" +
                                            " in rewarded interstitial",
                                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )

                                if (successCount.decrementAndGet() == 0 && !flag.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }

                        else -> {
                            MediationManager.reportSspException(
                                "unsupported ad format to call in rewarded interstitial, " +
                                        " ad unit Id = $adId ad format = $adFormat",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )

                            if (successCount.decrementAndGet() == 0 && !flag.get()) {
                                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }

                }
            } catch (e_: Throwable) {
                MediationManager.reportSspException(
                    e_.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Loads a unified slot with one AdLoader that accepts either a native ad or a banner view in
     * the sizes of all formats in adFormat. Unlike loadBannerAd there is no counter, flag or
     * add-on request. Native ads are stored as CrackleNativeAd rather than rendered, and
     * AdViewListener forwards every failure directly.
     */
    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (PaidEventCallback),
        floorPrice: Double,
        sspKey: Any,
        addOnBannerAdUnitId: Map<AdFormat, String>,
        backFillAdUnitLoadTimeOut: Long,
        bundle: Bundle,
        refreshInterval: Int,
        addOn: Boolean,
        adapterSSPKey: String,
        adIdRequest: String,
        bannerUniqueId: String
    ) {
        TaskExecutor.runBackgroundTask {
            try {
                val mediaVendorAd = adFormat[0]
                // U, LU and AU pass their position as the collapsible extra. Other first formats
                // send none.
                val con = when (mediaVendorAd) {
                    is AdFormat.U -> getAdManagerAdRequest(
                        floorPrice, bundle,
                        mediaVendorAd.position
                    )

                    is AdFormat.LU -> {
                        getAdManagerAdRequest(
                            floorPrice, bundle,
                            mediaVendorAd.position
                        )
                    }

                    is AdFormat.AU -> {
                        getAdManagerAdRequest(
                            floorPrice, bundle,
                            mediaVendorAd.position
                        )
                    }

                    else -> {
                        getAdManagerAdRequest(
                            floorPrice, bundle,
                            ""
                        )
                    }
                }

                val uniqueIdAtomic = Ref.ObjectRef<String>().apply { element = bannerUniqueId }
                val adLoader = AdLoader.Builder(context, adUnitId)
                    .forNativeAd { unifiedNativeAd ->
                        uniqueIdAtomic.element = uniqueIdAtomic.element + "_" + System.currentTimeMillis()
                        val responseInfo = unifiedNativeAd.responseInfo
                        if (responseInfo != null) {
                            MediationManager.processGamInteraction(context, responseInfo.toString())
                        }
                        // A native response stores a width and height of 0. The banner branch
                        // below uses the served size instead.
                        val myAd = CrackleAd(floorPrice, 0, 0)
                        MediationManager.addLoadedAd(
                            context.applicationContext,
                            getName(),
                            adFormat[0],
                            convertToCrackleNativeAd(unifiedNativeAd, context),
                            if (refreshInterval > 0) refreshInterval else 55,
                            adapterSSPKey,
                            myAd,
                            uniqueIdAtomic.element
                        )
                        unifiedNativeAd.setOnPaidEventListener { paidEvent ->
                            paidEventCallback.invoke(paidEvent.valueMicros / 1000000.0)
                        }
                        // Called for every native response, without a flag. The banner branch
                        // below does the same.
                        crackleAdViewAdListener.onAdLoaded(floorPrice)
                    }
                    .forAdManagerAdView({ unifiedAdBanner ->
                        uniqueIdAtomic.element = uniqueIdAtomic.element + "_" + System.currentTimeMillis()
                        val responseInfo = unifiedAdBanner.responseInfo
                        if (responseInfo != null) {
                            MediationManager.processGamInteraction(context, responseInfo.toString())
                        }
                        // The served banner is detached from any previous parent by clearing that
                        // parent, before it is stored.
                        if (unifiedAdBanner.parent != null) {
                            (unifiedAdBanner.parent as? ViewGroup)?.removeAllViews()
                        }
                        // The size is taken from the served AdSize, with 320 by 250 used only when
                        // adSize is null.
                        val myAd = CrackleAd(
                            floorPrice,
                            unifiedAdBanner.adSize?.width ?: 320,
                            unifiedAdBanner.adSize?.height ?: 250
                        )
                        MediationManager.addLoadedAd(
                            context.applicationContext,
                            getName(),
                            adFormat[0],
                            listOf(
                                unifiedAdBanner
                            ),
                            if (refreshInterval > 0) refreshInterval else 55,
                            adapterSSPKey,
                            myAd,
                            uniqueIdAtomic.element
                        )
                        unifiedAdBanner.setOnPaidEventListener { paidEvent ->
                            paidEventCallback.invoke(paidEvent.valueMicros / 1000000.0)
                        }
                        // Each banner response notifies the listener directly. There is no
                        // first-success guard in this method.
                        crackleAdViewAdListener.onAdLoaded(floorPrice)
                    }, *adFormat.flatMap { it.toAdManagerAdSize(context) }.toTypedArray())
                    .withAdListener(
                        AdViewListener(
                            crackleAdViewAdListener,
                            context,
                            uniqueIdAtomic,
                            impressionCallback
                        )
                    )
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
                // The request carries the collapsible extra chosen for adFormat[0].
                adLoader.loadAd(con)
            } catch (e_: Throwable) {
                MediationManager.reportSspException(
                    e_.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /**
     * Shows what loadInterstitialAd stored. An AdManagerInterstitialAd is shown by the SDK. A
     * CrackleNativeAd is rendered with the primary layout and handed to
     * MediationManager.showFullScreenAd for refreshInterval seconds. Any other type, or an
     * exception caught here, ends in one onAdFailedToShow.
     */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (PaidEventCallback),
        refreshInterval: Int
    ) {
        try {
            if (ad is AdManagerInterstitialAd) {
                activity.runOnUiThread {
                    // The content callback is attached before show, so display, impression, click
                    // and failure events of this show reach crackleAdListener.
                    ad.fullScreenContentCallback = InterstitialContentCallback(
                        crackleAdListener, this, impressionCallback
                    )
                    ad.show(activity)
                }
                return
            } else if (ad is CrackleNativeAd) {
                // The binder maps every asset of the primary layout. The same binder is built in
                // each full-screen show method.
                val nativeViewBinder = CrackleNativeAdViewBinder.Builder(LayoutIds.layoutPrimary)
                    .setHeadlineTextViewId(NativeViewIds.headline)
                    .setBodyTextViewId(NativeViewIds.body)
                    .setAdvertiserTextViewId(NativeViewIds.advertiser)
                    .setIconImageViewId(NativeViewIds.icon)
                    .setMediaContentViewGroupId(NativeViewIds.mediaContent)
                    .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                    .setCallToActionButtonId(NativeViewIds.callToAction)
                    .build()
                // Rendering uses the application context, not the activity.
                val adNativeView = showNativeAd(activity.applicationContext, ad, nativeViewBinder)
                // The native ad is passed as crackleAdCleanup, and refreshInterval is passed as
                // the display duration in seconds.
                MediationManager.showFullScreenAd(
                    activity,
                    getName(),
                    adNativeView,
                    crackleAdListener = crackleAdListener,
                    crackleAdDurationInSec = refreshInterval,
                    crackleAdCleanup = ad
                )
                // Each successful branch returns early. Only the unknown-type and exception paths
                // reach onAdFailedToShow at the end.
                return
            } else {
                MediationManager.reportSspException(
                    "adInterstitial=$ad",
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
            }
        } catch (e_: Throwable) {
            MediationManager.reportSspException(
                e_.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
    }

    /**
     * Shows what loadRewardedInterstitialAd stored. A RewardedInterstitialAd reports the SDK's
     * reward item. An AdManagerInterstitialAd has no reward item, so
     * InterstitialInRewardedCallback grants a default CrackleReward when it is dismissed. A
     * CrackleNativeAd is shown by MediationManager together with the reward listener.
     */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (PaidEventCallback),
        refreshInterval: Int
    ) {
        try {
            if (ad is RewardedInterstitialAd) {
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        RewardedContentCallback(
                            crackleAdListener,
                            this, impressionCallback
                        )
                    // The reward callback converts the SDK reward's amount and type into a
                    // CrackleReward. It is separate from the dismissal event that
                    // RewardedContentCallback forwards.
                    ad.show(activity) {
                        crackleUserRewardListener.onUserRewarded(CrackleReward(it.amount, it.type))
                    }
                }
                return
            } else if (ad is AdManagerInterstitialAd) {
                activity.runOnUiThread {
                    // For this type the reward arrives only through the content callback's
                    // dismissal, right after onAdDismissed.
                    ad.fullScreenContentCallback = InterstitialInRewardedCallback(
                        crackleAdListener, crackleUserRewardListener, this, impressionCallback
                    )
                    ad.show(activity)
                }
                return
            } else if (ad is CrackleNativeAd) {
                val nativeViewBinder = CrackleNativeAdViewBinder.Builder(LayoutIds.layoutPrimary)
                    .setHeadlineTextViewId(NativeViewIds.headline)
                    .setBodyTextViewId(NativeViewIds.body)
                    .setAdvertiserTextViewId(NativeViewIds.advertiser)
                    .setIconImageViewId(NativeViewIds.icon)
                    .setMediaContentViewGroupId(NativeViewIds.mediaContent)
                    .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                    .setCallToActionButtonId(NativeViewIds.callToAction)
                    .build()
                val adNativeView = showNativeAd(activity.applicationContext, ad, nativeViewBinder)
                MediationManager.showFullScreenAd(
                    activity,
                    getName(),
                    adNativeView,
                    crackleAdListener = crackleAdListener,
                    crackleAdDurationInSec = refreshInterval,
                    crackleAdCleanup = ad,
                    crackleUserRewardListener = crackleUserRewardListener
                )
                return
            } else {
                MediationManager.reportSspException(
                    "adRewardedInterstitial=$ad",
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
            }
        } catch (e_: Throwable) {
            MediationManager.reportSspException(
                e_.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
    }

    /**
     * Shows what loadAppOpenAd stored: an AppOpenAd through the SDK, or a CrackleNativeAd through
     * MediationManager.showFullScreenAd. Any other type ends in onAdFailedToShow.
     */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (PaidEventCallback),
        refreshInterval: Int
    ) {
        try {
            if (ad is AppOpenAd) {
                activity.runOnUiThread {
                    // As with the other SDK formats, the content callback is set before show so
                    // every event of this show is forwarded.
                    ad.fullScreenContentCallback = AppOpenContentCallback(
                        crackleAdListener, this, impressionCallback
                    )
                    ad.show(activity)
                }
                return
            } else if (ad is CrackleNativeAd) {
                val nativeViewBinder = CrackleNativeAdViewBinder.Builder(LayoutIds.layoutPrimary)
                    .setHeadlineTextViewId(NativeViewIds.headline)
                    .setBodyTextViewId(NativeViewIds.body)
                    .setAdvertiserTextViewId(NativeViewIds.advertiser)
                    .setIconImageViewId(NativeViewIds.icon)
                    .setMediaContentViewGroupId(NativeViewIds.mediaContent)
                    .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                    .setCallToActionButtonId(NativeViewIds.callToAction)
                    .build()
                val adNativeView = showNativeAd(activity.applicationContext, ad, nativeViewBinder)
                MediationManager.showFullScreenAd(
                    activity,
                    getName(),
                    adNativeView,
                    crackleAdListener = crackleAdListener,
                    crackleAdDurationInSec = refreshInterval,
                    crackleAdCleanup = ad
                )
                return
            } else {
                MediationManager.reportSspException(
                    "adAppOpen=$ad",
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
            }
        } catch (e_: Throwable) {
            MediationManager.reportSspException(
                e_.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
    }

    /**
     * Accepts the four types loadRewardedAd can store: RewardedAd, AdManagerInterstitialAd
     * (rewarded on dismissal), CrackleNativeAd and RewardedInterstitialAd. The checks run in that
     * order, and the first match shows the ad and returns.
     */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (PaidEventCallback),
        refreshInterval: Int
    ) {
        try {
            if (ad is RewardedAd) {
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        RewardedContentCallback(
                            crackleAdListener,
                            this, impressionCallback
                        )
                    ad.show(activity) {
                        crackleUserRewardListener.onUserRewarded(CrackleReward(it.amount, it.type))
                    }
                }
                return
            } else if (ad is AdManagerInterstitialAd) {
                activity.runOnUiThread {
                    ad.fullScreenContentCallback = InterstitialInRewardedCallback(
                        crackleAdListener, crackleUserRewardListener, this, impressionCallback
                    )
                    ad.show(activity)
                }
                return
            } else if (ad is CrackleNativeAd) {
                val nativeViewBinder = CrackleNativeAdViewBinder.Builder(LayoutIds.layoutPrimary)
                    .setHeadlineTextViewId(NativeViewIds.headline)
                    .setBodyTextViewId(NativeViewIds.body)
                    .setAdvertiserTextViewId(NativeViewIds.advertiser)
                    .setIconImageViewId(NativeViewIds.icon)
                    .setMediaContentViewGroupId(NativeViewIds.mediaContent)
                    .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                    .setCallToActionButtonId(NativeViewIds.callToAction)
                    .build()
                val adNativeView = showNativeAd(activity.applicationContext, ad, nativeViewBinder)
                MediationManager.showFullScreenAd(
                    activity,
                    getName(),
                    adNativeView,
                    crackleAdListener = crackleAdListener,
                    crackleAdDurationInSec = refreshInterval,
                    crackleAdCleanup = ad,
                    crackleUserRewardListener = crackleUserRewardListener
                )
                return
            } else if (ad is RewardedInterstitialAd) {
                // A RewardedInterstitialAd stored under AdFormat.R by RewardedLoadCallback2 is
                // shown here with the same callback and reward mapping as a RewardedAd.
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        RewardedContentCallback(
                            crackleAdListener,
                            this, impressionCallback
                        )
                    ad.show(activity) {
                        crackleUserRewardListener.onUserRewarded(CrackleReward(it.amount, it.type))
                    }
                }
                return
            } else {
                MediationManager.reportSspException(
                    "adRewarded=$ad",
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
            }
        } catch (e_: Throwable) {
            MediationManager.reportSspException(
                e_.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
    }

    /**
     * This name appears in every error context string and is passed to MediationManager as the
     * network name for every stored ad.
     */
    override fun getName(): String {
        return "14"
    }

    /**
     * The runtime SDK version, as text.
     */
    override fun getSdkVersion(): String {
        return MobileAds.getVersion().toString()
    }

    override fun getAdapterVersion(): String {
        return "1.2.4.0"
    }

    /**
     * Binds a NativeAd to views the caller has already laid out. With a mainView, the first five
     * clickableViews are registered by position. Without one, they are matched by integer tag, and
     * the media view is moved out of its parent into the NativeAdView, which then takes the media
     * view's place. A wrapped object that is not a NativeAd, or any exception, yields an empty
     * FrameLayout.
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
            (ad.ad as? NativeAd)?.let { nativeAd ->
                val adView = NativeAdView(container.context)
                var isLayoutValid = true
                if (mainView != null) {
                    adView.addView(mainView)
                    // With a mainView, clickableViews must hold at least five views in the order
                    // icon, headline, advertiser, body and call to action. Fewer views throw
                    // IndexOutOfBoundsException, which the catch reports before returning an empty
                    // FrameLayout.
                    adView.iconView = clickableViews[0]
                    adView.headlineView = clickableViews[1]
                    adView.advertiserView = clickableViews[2]
                    adView.bodyView = clickableViews[3]
                    adView.callToActionView = clickableViews[4]
                    // The media slot is registered by view type: a MediaView as the media view, a
                    // plain ImageView as the image view. Any other view is left unregistered.
                    if (mediaView is MediaView) {
                        adView.mediaView = mediaView
                    } else if (mediaView is ImageView) {
                        adView.imageView = mediaView
                    }
                    adView.setNativeAd(nativeAd)
                    return adView
                }

                // Views are matched to ad assets by their integer tag
                clickableViews.forEach { v ->
                    val tag = v.tag ?: return@forEach
                    // Views with a null tag are skipped. A tag that is not an Int throws
                    // ClassCastException, and the whole call falls back to the empty FrameLayout.
                    // Int tags other than 1, 3, 4, 5 and 8 are ignored.
                    when (tag as Int) {
                        1 -> {
                            adView.headlineView = v
                        }

                        8 -> {
                            adView.advertiserView = v
                        }

                        3 -> {
                            adView.iconView = v
                        }

                        4 -> {
                            adView.bodyView = v
                        }

                        5 -> {
                            adView.callToActionView = v
                        }
                    }
                }

                // When the media view has no ViewGroup parent, including a null media view, the ad
                // is bound now. The block below is skipped and adView is returned without being
                // attached anywhere.
                if (mediaView?.parent !is ViewGroup) adView.setNativeAd(nativeAd)
                // A media view inside a ViewGroup is taken out of that parent, and the
                // NativeAdView is later added to the same parent in its place.
                if (mediaView != null && mediaView.parent != null && mediaView.parent is ViewGroup) {
                    val parentViewGroup = mediaView.parent as ViewGroup
                    parentViewGroup.removeView(mediaView)
                    // Only RelativeLayout and FrameLayout parents count as valid. Other parent
                    // types get a manual measure and layout below instead of match_parent params.
                    if (parentViewGroup !is RelativeLayout && parentViewGroup !is FrameLayout) {
                        isLayoutValid = false
                    }
                    var adMediaView: View = mediaView
                    if (!isLayoutValid && mediaView is MediaView) {
                        val mediaContent = mediaView.mediaContent
                        if (mediaContent != null && mediaContent.hasVideoContent()) {
                            val childMediaView = ChildMediaView(container.context)
                            mediaView.setMediaContent(nativeAd.mediaContent)
                            adMediaView = childMediaView
                        }
                    }
                    // The media view is added so that it fills the NativeAdView.
                    adView.addView(
                        adMediaView, ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    )
                    if (adMediaView is MediaView) {
                        adView.mediaView = adMediaView
                    } else if (adMediaView is ImageView) {
                        adView.imageView = adMediaView
                    }
                    // In this path the ad is bound only after the media view has been moved in and
                    // registered.
                    adView.setNativeAd(nativeAd)

                    val params = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    // For RelativeLayout or FrameLayout parents, the adView is added with
                    // match_parent params and returned.
                    if (isLayoutValid) {
                        parentViewGroup.addView(adView, params)
                        return adView
                    }
                    // For other parents, the adView is measured exactly to the parent's current
                    // width and height and laid out at 0,0. A parent that has not been laid out
                    // yet has a size of 0 by 0.
                    adView.measure(
                        View.MeasureSpec.makeMeasureSpec(
                            parentViewGroup.width,
                            View.MeasureSpec.EXACTLY
                        ),
                        View.MeasureSpec.makeMeasureSpec(
                            parentViewGroup.height,
                            View.MeasureSpec.EXACTLY
                        )
                    )
                    adView.layout(
                        0,
                        0,
                        parentViewGroup.width,
                        parentViewGroup.height
                    )

                    // Added without explicit params, so the parent's default layout params apply.
                    parentViewGroup.addView(adView)
                }
                return adView
            }
        } catch (e: Throwable) {
            MediationManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        return FrameLayout(context)
    }

    /**
     * Runs on the main thread. For a ViewGroup, its first child is destroyed if it is an
     * AdManagerAdView or NativeAdView, and the object itself is destroyed if it is one of those
     * types. bannerNative stores a RelativeLayout whose only child is the NativeAdView from
     * showNativeAd, so that child is what the first-child check finds. A ViewGroup with no
     * children gives null at index 0.
     */
    override fun destroyBannerAd(any: Any) {
        TaskExecutor.runOnMainThread {
            try {
                val go = if (any is ViewGroup) any.getChildAt(0) else any
                (go as? AdManagerAdView)?.destroy()
                (go as? NativeAdView)?.destroy()
                (any as? AdManagerAdView)?.destroy()
                (any as? NativeAdView)?.destroy()
            } catch (e_: Throwable) {
                MediationManager.reportSspException(
                    e_.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
            }
        }
    }

    /**
     * Only a wrapped NativeAd is destroyed. Other wrapped objects are ignored.
     */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            (ad.ad as? NativeAd)?.destroy()
        } catch (e_: Throwable) {
            MediationManager.reportSspException(
                e_.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
    }

    /**
     * Only native ads are destroyed explicitly here, and SDK full-screen ads are left alone. This
     * and the three destroy methods below build the report string with getSdkVersion, which gives
     * the same version text as MobileAds.getVersion.
     */
    override fun destroyInterstitialAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (e_: Throwable) {
            MediationManager.reportSspException(
                e_.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    override fun destroyAppOpenAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (e_: Throwable) {
            MediationManager.reportSspException(
                e_.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (e_: Throwable) {
            MediationManager.reportSspException(
                e_.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    override fun destroyRewardedAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (e_: Throwable) {
            MediationManager.reportSspException(
                e_.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    /**
     * Renders a native ad as a banner. A RelativeLayout sized in dp for adFormat[0] holds the
     * NativeAdView from showNativeAd, and that container, not the native ad, is stored with
     * MediationManager. Sizes are 320x50 by default, 320x100 for LB and 300x250 for RB, and the
     * CrackleAd width and height are set to the same numbers. The shared flag is checked last, so
     * the listener hears onAdLoaded only for the first ad of the slot, whether native or banner.
     */
    private fun bannerNative(
        context: Context,
        adFormat: List<AdFormat>,
        floorPrice: Double,
        bannerRefreshInterval: Int,
        adapterSSPKey: String,
        flag: AtomicBoolean,
        adViewListener: CrackleAdViewAdListener,
        paidEventCallback: (PaidEventCallback),
        unifiedNativeAd: NativeAd,
        bannerUniqueId: String
    ) {
        val frameLayout = RelativeLayout(context)
        // frameLayout holds a RelativeLayout but is given FrameLayout.LayoutParams with centre
        // gravity. Those params take effect when the container is placed in a FrameLayout.
        frameLayout.layoutParams = FrameLayout.LayoutParams(
            dpToPx(context, 320f),
            dpToPx(context, 50f)
        ).apply {
            gravity = android.view.Gravity.CENTER
        }
        val myAd = CrackleAd(
            floorPrice,
            320,
            50
        )
        // The default binder uses the secondary layout, with no body, media or rating. It is
        // replaced below for LB and RB.
        var nativeViewBinder: CrackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(
            LayoutIds.layoutSecondary
        )
            .setHeadlineTextViewId(NativeViewIds.headline)
            .setAdvertiserTextViewId(NativeViewIds.advertiser)
            .setIconImageViewId(NativeViewIds.icon)
            .setOptionsContentViewGroupId(NativeViewIds.options)
            .setCallToActionButtonId(NativeViewIds.callToAction)
            .build()

        // LB is matched with `is` and RB by equality. B and every other format keep the 320x50
        // defaults and the secondary layout.
        when (adFormat[0]) {
            is AdFormat.LB -> {
                frameLayout.layoutParams = FrameLayout.LayoutParams(
                    dpToPx(context, 320f),
                    dpToPx(context, 100f)
                ).apply {
                    gravity = android.view.Gravity.CENTER
                }
                // Only the height changes for LB, so the stored size becomes 320 by 100.
                myAd.height = 100

                nativeViewBinder = CrackleNativeAdViewBinder.Builder(
                    LayoutIds.layoutTertiary
                )
                    .setHeadlineTextViewId(NativeViewIds.headline)
                    .setBodyTextViewId(NativeViewIds.body)
                    .setAdvertiserTextViewId(NativeViewIds.advertiser)
                    .setIconImageViewId(NativeViewIds.icon)
                    .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                    .setOptionsContentViewGroupId(NativeViewIds.options)
                    .setCallToActionButtonId(NativeViewIds.callToAction)
                    .build()
            }

            AdFormat.RB -> {
                frameLayout.layoutParams = FrameLayout.LayoutParams(
                    dpToPx(context, 300f),
                    dpToPx(context, 250f)
                ).apply {
                    gravity = android.view.Gravity.CENTER
                }
                myAd.width = 300
                myAd.height = 250

                // The RB binder is the only one here that binds a media container.
                nativeViewBinder = CrackleNativeAdViewBinder.Builder(
                    LayoutIds.layoutQuaternary
                )
                    .setHeadlineTextViewId(NativeViewIds.headline)
                    .setBodyTextViewId(NativeViewIds.body)
                    .setAdvertiserTextViewId(NativeViewIds.advertiser)
                    .setIconImageViewId(NativeViewIds.icon)
                    .setMediaContentViewGroupId(NativeViewIds.mediaContent)
                    .setStarRatingContentViewGroupId(NativeViewIds.starRating)
                    .setOptionsContentViewGroupId(NativeViewIds.options)
                    .setCallToActionButtonId(NativeViewIds.callToAction)
                    .build()
            }

            else -> {
            }
        }
        frameLayout.removeAllViews()
        // showNativeAd receives a fresh CrackleNativeAd wrapping the same NativeAd. If rendering
        // fails it returns an empty FrameLayout, and that empty view is what gets stored.
        frameLayout.addView(
            showNativeAd(
                context,
                convertToCrackleNativeAd(
                    unifiedNativeAd,
                    context
                ),
                nativeViewBinder
            )
        )
        val responseInfo = unifiedNativeAd.responseInfo
        if (responseInfo != null) {
            MediationManager.processGamInteraction(context, responseInfo.toString())
        }
        // The stored ad is the container in a one-element list, under adFormat[0]. The refresh
        // value is 55 when bannerRefreshInterval is not positive.
        MediationManager.addLoadedAd(
            context.applicationContext,
            getName(),
            adFormat[0],
            listOf(
                frameLayout
            ),
            if (bannerRefreshInterval > 0) bannerRefreshInterval else 55,
            adapterSSPKey,
            myAd,
            bannerUniqueId
        )
        unifiedNativeAd.setOnPaidEventListener { paidEvent ->
            paidEventCallback.invoke(paidEvent.valueMicros / 1000000.0)
        }
        // The flag is shared with the banner view callback and the FSN loader, so only the first
        // ad of the slot notifies the listener.
        if (flag.compareAndSet(false, true)) {
            adViewListener.onAdLoaded(floorPrice)
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 50 dp at density
     * 2.75 is 137.5, plus 0.5 gives 138; 320 dp at density 1.5 is 480, plus 0.5 gives 480.5, which
     * truncates to 480.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Copies the NativeAd's text assets, icon, first image and media into a CrackleNativeAd that
     * keeps the NativeAd itself in `ad`. showNativeAd, showMaxNativeAd and destroyNativeAd read
     * that field back. A new MediaView holding the ad's media content is made on each call. Only
     * the first image is used, and with no images both image fields are null.
     */
    private fun convertToCrackleNativeAd(
        nativeAd: NativeAd,
        context: Context
    ): CrackleNativeAd {
        val mediaView = MediaView(context)
        mediaView.mediaContent = nativeAd.mediaContent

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
            mainImageUri = if (nativeAd.images.size > 0) nativeAd.images[0]?.uri else null,
            mainImageDrawable = if (nativeAd.images.size > 0) nativeAd.images[0]?.drawable else null,
            media = mediaView,
            hasVideoContent = nativeAd.mediaContent?.hasVideoContent()
        )
    }

    /**
     * Builds the Ad Manager request in separate stages, each in its own try block: floor price and
     * bundle targeting, content URL, request agent, the value under key "x", and network extras. A
     * failing stage is reported, and the request is still built from the stages that succeeded.
     */
    private fun getAdManagerAdRequest(floorPrice: Double, bundle: Bundle, collapsible: String = ""): AdManagerAdRequest {
        val request = AdManagerAdRequest.Builder()
        try {
            // The floor is sent in whole cents, rounded up, so 1.234 becomes 124. The 1e-9 keeps
            // exact cent values from being pushed up by floating-point error: 1.1 * 100 is
            // 110.00000000000001, which ceil alone would make 111, but after subtracting 1e-9 ceil
            // gives 110.
            val adjustedPrice = ceil(floorPrice * 100 - 1e-9).toInt()

            // A floor of 0 gives ceil(-1e-9), which is -0.0 and converts to 0, so no "ct" key is
            // added. Any positive floor, even 0.001, gives at least 1.
            if (adjustedPrice != 0) {
                request.addCustomTargeting("ct", adjustedPrice.toString())
            }

            // Every other bundle key whose value is a String becomes custom targeting under the
            // same key. content_url and request_agent are skipped here and applied by their own
            // setters below. Bundle.getString returns null for values that are not Strings, so
            // those keys are dropped.
            for (key in bundle.keySet()) {
                if (key == "request_agent" || key == "content_url") {
                    continue
                }
                val value = bundle.getString(key)
                if (value != null) {
                    request.addCustomTargeting(key, value)
                }
            }
        } catch (e: Throwable) {
            MediationManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        try {
            // A non-empty content_url from the bundle becomes the request's content URL. An empty
            // or missing value leaves it unset.
            val string = bundle.getString("content_url")
            if (!string.isNullOrEmpty()) {
                request.setContentUrl(string)
            }
        } catch (e: Throwable) {
            MediationManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        try {
            // A non-empty request_agent value is set as the request agent. Otherwise none is set.
            val string = bundle.getString("request_agent")
            if (!string.isNullOrEmpty()) {
                request.setRequestAgent(string)
            }
        } catch (e: Throwable) {
            MediationManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        try {
            // A non-empty value under "x" is set as the publisher provided ID. The loop above
            // excludes only content_url and request_agent, so the same value is also sent as
            // custom targeting under "x".
            val string = bundle.getString("x")
            if (!string.isNullOrEmpty()) {
                request.setPublisherProvidedId(string)
            }
        } catch (e: Throwable) {
            MediationManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        try {
            val extras = Bundle()
            // gdprConsent must be exactly false to add npa=1, the AdMob extra for non-personalised
            // ads, and null consent adds nothing. rdp=1, restricted data processing, is added only
            // when doNotTrackStatus is true.
            if (CrackleSettings.gdprConsent == false) {
                extras.putString("npa", "1")
            }
            if (CrackleSettings.doNotTrackStatus == true) {
                extras.putInt("rdp", 1)
            }
            // collapsible carries the banner position passed by loadBannerAd and loadUnifiedAd.
            // The default empty string adds nothing.
            if (collapsible.isNotEmpty()) {
                extras.putString("collapsible", collapsible)
            }
            // The extras bundle is attached to the request even when it is empty.
            request.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        } catch (e: Throwable) {
            MediationManager.reportSspException(
                e.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
            )
        }
        // Reached even if every stage failed, giving a request with only what was added before the
        // failures.
        return request.build()
    }

    /**
     * Every internal failure uses code -1 and the same message. Failures coming from the SDK in
     * the listeners carry the SDK's own code and message instead.
     */
    private fun getInternalErrorMsg(): AdsError {
        return AdsError(-1, "Internal Error")
    }

    override fun registerWebView(webView: WebView) {
        // Passed straight to the SDK without a try block, so an exception from the SDK reaches the
        // caller.
        MobileAds.registerWebView(webView)
    }

    override fun setAppVolume(context: Context, volume: Double) {
        try {
            // The volume is narrowed to Float. Any exception is ignored without a report.
            MobileAds.setAppVolume(volume.toFloat())
        } catch (e: Throwable) {

        }
    }

    override fun isCompatibleWithPublisher(): Boolean {
        // True only for SDK versions up to and including 23.3.0: a major version below 23, or 23
        // with a minor version below 3, or 23.3 with micro 0. For example, 22.6.0 and 23.3.0 pass,
        // while 23.4.0 and 24.0.0 do not.
        return (MobileAds.getVersion()
            .let { it.majorVersion < 23 || (it.majorVersion == 23 && (it.minorVersion < 3 || (it.minorVersion == 3 && it.microVersion <= 0))) })
    }

    override fun canPassKeyValueInReporting(): Int {
        return 1
    }

    /**
     * Type "inline" asks for an inline adaptive size for the width, and any other type gets an
     * anchored adaptive size. Widths of 320 or more add four fixed sizes, plus the medium
     * rectangle only for inline. Width 360 inline yields six sizes; width 300 anchored yields only
     * the anchored size.
     */
    private fun adaptiveSizes(
        context: Context,
        width: Int,
        type: String
    ): List<AdSize> {
        val list = mutableListOf<AdSize>()
        if (type == "inline") {
            val inline = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(
                context,
                width
            )
            list.add(inline)
        } else {
            val anchored =
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    context,
                    width
                )
            list.add(anchored)
        }
        if (width >= 320) {
            list.addAll(
                listOf(
                    AdSize.BANNER,
                    AdSize.LARGE_BANNER,
                    AdSize(300, 50),
                    AdSize(300, 100)
                )
            )
            if (type == "inline") {
                list.add(AdSize.MEDIUM_RECTANGLE)
            }
        }
        return list
    }

    /**
     * Maps a format to the sizes offered to the banner view loader. Custom formats use their own w
     * and h, adaptive formats go through adaptiveSizes with w and t, and any format not listed
     * falls back to BANNER alone.
     */
    private fun AdFormat.toAdManagerAdSize(context: Context): List<AdSize> {
        return when (this) {
            is AdFormat.B, is AdFormat.U ->
                listOf(
                    AdSize.BANNER,
                    AdSize(300, 50)
                )

            is AdFormat.LB, is AdFormat.LU ->
                listOf(
                    AdSize.LARGE_BANNER,
                    AdSize.BANNER,
                    AdSize(300, 50),
                    AdSize(300, 100)
                )

            // RB and RU, like LeB and LeU below, are matched by equality rather than `is`.
            AdFormat.RB, AdFormat.RU ->
                listOf(
                    AdSize.MEDIUM_RECTANGLE,
                    AdSize.BANNER,
                    AdSize.LARGE_BANNER,
                    AdSize(300, 50),
                    AdSize(300, 100)
                )

            AdFormat.LeB, AdFormat.LeU ->
                listOf(
                    AdSize.LEADERBOARD
                )

            is AdFormat.CB ->
                listOf(AdSize(this.w, this.h))

            is AdFormat.CU ->
                listOf(AdSize(this.w, this.h))

            is AdFormat.AB -> {
                adaptiveSizes(
                    context,
                    this.w,
                    this.t
                )
            }

            is AdFormat.AU -> {
                adaptiveSizes(
                    context,
                    this.w,
                    this.t
                )
            }

            else ->
                listOf(
                    AdSize.BANNER
                )
        }
    }

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floor: Double,
        addOnBannerAdUnitId: Map<AdFormat, String>,
        bidForThisImpression: Boolean,
        scaleFactor: String,
        crackleInAppListener: InAppBidListener
    ) {

    }

    @Keep
    companion object {
        /**
         * Created once when the companion object is initialised. getInstance always returns this
         * same object, although the public constructor still allows other instances.
         */
        private val instance = ZZS14()

        @Keep
        fun getInstance(): ZZS14 {
            return instance
        }
    }

    /**
     * AdListener that reports a load failure once all pending requests have failed
     * and none of them has loaded.
     *
     * @param pendingCount Atomic counter for pending ad requests
     * @param called Atomic flag that is set once an ad has loaded
     * @param listener The CrackleAdListener to call with failures and clicks
     * @param context Android context for MediationManager operations
     * @param impressionCallback Callback to call when ad impression is recorded
     */
    class CountingAdListener(
        private val pendingCount: AtomicInteger,
        private val called: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val impressionCallback: ImpressionCallback
    ) : AdListener() {

        /**
         * Only failures move the counter. A success is recorded by a native callback setting the
         * shared flag, after which reaching zero no longer calls onAdFailedToLoad. The error
         * passed on is the one from the request whose failure brought the counter to zero.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
            }
            if (pendingCount.decrementAndGet() == 0 && !called.get()) {
                listener.onAdFailedToLoad(
                    AdsError(
                        adError.code,
                        adError.message
                    )
                )
            }
        }

        /**
         * Impressions go to impressionCallback only; the listener is not told.
         */
        override fun onAdImpression() {
            impressionCallback()
        }

        /**
         * Clicks are forwarded without any counting.
         */
        override fun onAdClicked() {
            listener.onAdClicked()
        }
    }

    /**
     * Callback for AdManagerInterstitialAd loading events.
     *
     * Handles loading success/failure and sets up paid event tracking.
     *
     * @param pendingCount Atomic counter for pending ad requests
     * @param called Atomic flag so that the loaded callback is called only once
     * @param listener The CrackleAdListener to call with success/failure results
     * @param context Android context for MediationManager operations
     * @param price Price/eCPM of the loaded ad
     * @param adapter Reference to the adapter for network name
     * @param priority Priority level of the ad, 230 when not positive
     * @param unitId Ad unit ID
     * @param paidEventCallback Callback for paid events with ad value
     */
    class AdManagerInterstitialLoadCallback2(
        private val pendingCount: AtomicInteger,
        private val called: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS14,
        private val priority: Int,
        private val unitId: String,
        private val paidEventCallback: PaidEventCallback
    ) : AdManagerInterstitialAdLoadCallback() {

        /**
         * Stores the interstitial under AdFormat.RI, so it is offered as a rewarded interstitial
         * and shown by showRewardedInterstitialAd with InterstitialInRewardedCallback. priority
         * receives the caller's refreshInterval and becomes 230 when that is zero or negative.
         */
        override fun onAdLoaded(ad: AdManagerInterstitialAd) {
            MediationManager.processGamInteraction(
                context,
                ad.responseInfo.toString()
            )
            MediationManager.addLoadedAd(
                context.applicationContext,
                adapter.getName(),
                AdFormat.RI,
                ad,
                if (priority <= 0) 230 else priority,
                unitId,
                CrackleAd(price, 0, 0),
                ""
            )
            // PaidEventReporter receives the raw micros and the divisor 1000000 together with
            // paidEventCallback, rather than the inline division used by the native callbacks.
            ad.onPaidEventListener = OnPaidEventListener { adValue ->
                PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
            }
            // The ad is stored either way, but onAdLoaded reaches the listener only if no other
            // request of the group loaded first.
            if (called.compareAndSet(false, true))
                listener.onAdLoaded(price)
        }

        /**
         * Same decrement-and-check as CountingAdListener.onAdFailedToLoad, using the SDK's error
         * code and message.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
            }
            if (pendingCount.decrementAndGet() == 0 && !called.get()) {
                listener.onAdFailedToLoad(
                    AdsError(
                        adError.code,
                        adError.message
                    )
                )
            }
        }
    }

    /**
     * Callback for RewardedInterstitialAd loading events.
     *
     * Handles loading success/failure and sets up paid event tracking.
     *
     * @param pendingCount Atomic counter for pending ad requests
     * @param called Atomic flag so that the loaded callback is called only once
     * @param listener The CrackleAdListener to call with success/failure results
     * @param context Android context for MediationManager operations
     * @param price Price/eCPM of the loaded ad
     * @param adapter Reference to the adapter for network name
     * @param priority Priority level of the ad, 230 when not positive
     * @param unitId Ad unit ID
     * @param paidEventCallback Callback for paid events with ad value
     */
    class RewardedInterstitialLoadCallback(
        private val pendingCount: AtomicInteger,
        private val called: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS14,
        private val priority: Int,
        private val unitId: String,
        private val paidEventCallback: PaidEventCallback
    ) : RewardedInterstitialAdLoadCallback() {

        /**
         * Stores the rewarded interstitial under AdFormat.RI with the same priority fallback,
         * paid-event wiring and first-success guard as the interstitial callback above.
         */
        override fun onAdLoaded(ad: RewardedInterstitialAd) {
            MediationManager.processGamInteraction(
                context,
                ad.responseInfo.toString()
            )
            MediationManager.addLoadedAd(
                context.applicationContext,
                adapter.getName(),
                AdFormat.RI,
                ad,
                if (priority <= 0) 230 else priority,
                unitId,
                CrackleAd(price, 0, 0),
                ""
            )
            ad.onPaidEventListener = OnPaidEventListener { adValue ->
                PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
            }
            if (called.compareAndSet(false, true))
                listener.onAdLoaded(price)
        }

        /**
         * A failure counts against the shared total and is reported only if it is the last one and
         * nothing has loaded.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
            }
            if (pendingCount.decrementAndGet() == 0 && !called.get()) {
                listener.onAdFailedToLoad(
                    AdsError(
                        adError.code,
                        adError.message
                    )
                )
            }
        }
    }

    /**
     * Callback for RewardedInterstitialAd loading events, registered with the rewarded format.
     *
     * Handles loading success/failure and sets up paid event tracking.
     *
     * @param pendingCount Atomic counter for pending ad requests
     * @param called Atomic flag so that the loaded callback is called only once
     * @param listener The CrackleAdListener to call with success/failure results
     * @param context Android context for MediationManager operations
     * @param price Price/eCPM of the loaded ad
     * @param adapter Reference to the adapter for network name
     * @param priority Priority level of the ad, 230 when not positive
     * @param unitId Ad unit ID
     * @param paidEventCallback Callback for paid events with ad value
     */
    class RewardedLoadCallback2(
        private val pendingCount: AtomicInteger,
        private val called: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val price: Double,
        private val adapter: ZZS14,
        private val priority: Int,
        private val unitId: String,
        private val paidEventCallback: PaidEventCallback
    ) : RewardedInterstitialAdLoadCallback() {

        /**
         * Identical to RewardedInterstitialLoadCallback except that the ad is stored under
         * AdFormat.R, where showRewardedAd's RewardedInterstitialAd branch shows it.
         */
        override fun onAdLoaded(ad: RewardedInterstitialAd) {
            MediationManager.processGamInteraction(
                context,
                ad.responseInfo.toString()
            )
            MediationManager.addLoadedAd(
                context.applicationContext,
                adapter.getName(),
                AdFormat.R,
                ad,
                if (priority <= 0) 230 else priority,
                unitId,
                CrackleAd(price, 0, 0),
                ""
            )
            ad.onPaidEventListener = OnPaidEventListener { adValue ->
                PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
            }
            if (called.compareAndSet(false, true))
                listener.onAdLoaded(price)
        }

        /**
         * Same counting rule as the other load callbacks: silent until the group's last failure,
         * and silent entirely once an ad has loaded.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
            }
            if (pendingCount.decrementAndGet() == 0 && !called.get()) {
                listener.onAdFailedToLoad(
                    AdsError(
                        adError.code,
                        adError.message
                    )
                )
            }
        }
    }

    /**
     * FullScreenContentCallback for interstitial ad events.
     *
     * Handles ad lifecycle events including clicks, dismissals, failures, and impressions.
     *
     * @param listener The CrackleAdListener to call with ad events
     * @param adapter Reference to the adapter for error reporting
     * @param impressionCallback Callback to call when ad impression is recorded
     */
    class InterstitialContentCallback(
        private val listener: CrackleAdListener,
        private val adapter: ZZS14,
        private val impressionCallback: ImpressionCallback
    ) : FullScreenContentCallback() {

        override fun onAdShowedFullScreenContent() {
            listener.onAdDisplayed()
        }

        override fun onAdDismissedFullScreenContent() {
            listener.onAdDismissed()
        }

        /**
         * The failure is passed to the listener first, then reported with the SSP context string
         * and a message tagged with this callback's kind.
         */
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            listener.onAdFailedToShow(AdsError(adError.code, adError.message))
            ErrorReporter.reportError(
                LogMessageBuilder.appendSspName(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                MediationManager,
                "onAdFailedToShowFullScreenContentInterstitial=${adError.message}"
            )
        }

        /**
         * The impression goes only to impressionCallback. The listener receives display,
         * dismissal, failure and click events.
         */
        override fun onAdImpression() {
            impressionCallback()
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }
    }

    /**
     * FullScreenContentCallback for rewarded ad events.
     *
     * Handles ad lifecycle events including clicks, dismissals, failures, and impressions.
     *
     * @param listener The CrackleAdListener to call with ad events
     * @param adapter Reference to the adapter for error reporting
     * @param impressionCallback Callback to call when ad impression is recorded
     */
    class RewardedContentCallback(
        private val listener: CrackleAdListener,
        private val adapter: ZZS14,
        private val impressionCallback: ImpressionCallback
    ) : FullScreenContentCallback() {

        override fun onAdShowedFullScreenContent() {
            listener.onAdDisplayed()
        }

        override fun onAdDismissedFullScreenContent() {
            listener.onAdDismissed()
        }

        /**
         * Used for both RewardedAd and RewardedInterstitialAd. The reward itself comes from the
         * show callback in the show methods, not from this class.
         */
        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            listener.onAdFailedToShow(AdsError(adError.code, adError.message))
            ErrorReporter.reportError(
                LogMessageBuilder.appendSspName(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                MediationManager,
                "onAdFailedToShowFullScreenContentRewarded=${adError.message}"
            )
        }

        override fun onAdImpression() {
            impressionCallback()
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }
    }

    /**
     * FullScreenContentCallback for interstitial ads shown in rewarded ad context.
     *
     * Handles ad lifecycle events including clicks, dismissals, failures, and impressions.
     * Rewards user when interstitial ad is dismissed after showing in rewarded context.
     *
     * @param listener The CrackleAdListener to call with ad events
     * @param rewardListener The CrackleUserRewardListener to call to reward users
     * @param adapter Reference to the adapter for error reporting
     * @param impressionCallback Callback to call when ad impression is recorded
     */
    class InterstitialInRewardedCallback(
        private val listener: CrackleAdListener,
        private val rewardListener: CrackleUserRewardListener,
        private val adapter: ZZS14,
        private val impressionCallback: ImpressionCallback
    ) : FullScreenContentCallback() {

        override fun onAdShowedFullScreenContent() {
            listener.onAdDisplayed()
        }

        override fun onAdDismissedFullScreenContent() {
            listener.onAdDismissed()
            // The reward is granted right after onAdDismissed, on every dismissal, as a default
            // CrackleReward because an interstitial carries no reward item. A show failure grants
            // nothing.
            rewardListener.onUserRewarded(CrackleReward())
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            listener.onAdFailedToShow(AdsError(adError.code, adError.message))
            ErrorReporter.reportError(
                LogMessageBuilder.appendSspName(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                MediationManager,
                "onAdFailedToShowFullScreenContentInterstitialInRewarded=${adError.message}"
            )
        }

        override fun onAdImpression() {
            impressionCallback()
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }
    }

    /**
     * FullScreenContentCallback for AppOpenAd events.
     *
     * Handles ad lifecycle events including clicks, dismissals, failures, and impressions.
     *
     * @param listener The CrackleAdListener to call with ad events
     * @param adapter Reference to the adapter for error reporting
     * @param impressionCallback Callback to call when ad impression is recorded
     */
    class AppOpenContentCallback(
        private val listener: CrackleAdListener,
        private val adapter: ZZS14,
        private val impressionCallback: ImpressionCallback
    ) : FullScreenContentCallback() {

        override fun onAdShowedFullScreenContent() {
            listener.onAdDisplayed()
        }

        override fun onAdDismissedFullScreenContent() {
            listener.onAdDismissed()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // Forwards the failure, then reports it with the app open message tag.
            listener.onAdFailedToShow(AdsError(adError.code, adError.message))
            ErrorReporter.reportError(
                LogMessageBuilder.appendSspName(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                MediationManager,
                "onAdFailedToShowFullScreenContentAppOpen=${adError.message}"
            )
        }

        override fun onAdImpression() {
            impressionCallback()
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }
    }

    /**
     * AdListener for ad view events: impressions, clicks, and failures.
     *
     * @param listener The CrackleAdViewAdListener to call with ad events
     * @param context Android context for MediationManager operations
     * @param networkNameRef Captured value passed to MediationManager on impression
     * @param impressionCallback Callback to call when ad impression is recorded
     */
    class AdViewListener(
        private val listener: CrackleAdViewAdListener,
        private val context: Context,
        private val networkNameRef: Ref.ObjectRef<String>,
        private val impressionCallback: ImpressionCallback
    ) : AdListener() {

        /**
         * Every failure is forwarded directly, with no counter, so a loader using this listener
         * reports each failure it receives.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
            }
            listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }

        override fun onAdImpression() {
            // At impression time the Ref's current value is passed to removeAdsForNetwork before
            // impressionCallback runs. That value is the unique id with the suffixes appended by
            // the load callbacks.
            MediationManager.removeAdsForNetwork(networkNameRef.element)
            impressionCallback()
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }
    }

    /**
     * AdListener that counts pending requests; same behaviour as CountingAdListener.
     *
     * @param pendingCount Atomic counter for pending ad requests
     * @param called Atomic flag that is set once an ad has loaded
     * @param listener The CrackleAdListener to call with failures and clicks
     * @param context Android context for MediationManager operations
     * @param impressionCallback Callback to call when ad impression is recorded
     */
    class CountingBannerAdListener(
        private val pendingCount: AtomicInteger,
        private val called: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val context: Context,
        private val impressionCallback: ImpressionCallback
    ) : AdListener() {

        /**
         * Same decrement-and-check as CountingAdListener.onAdFailedToLoad: the failure is reported
         * only when the count reaches zero and no ad has loaded.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
            }
            if (pendingCount.decrementAndGet() == 0 && !called.get()) {
                listener.onAdFailedToLoad(
                    AdsError(
                        adError.code,
                        adError.message
                    )
                )
            }
        }

        override fun onAdImpression() {
            impressionCallback()
        }

        override fun onAdClicked() {
            listener.onAdClicked()
        }
    }
}
