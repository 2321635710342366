/*
 * Connects the Google Mobile Ads SDK to the SSP interface, so MediationManager can load, cache,
 * show and destroy ads of every kind through one shared instance. Each load method builds its
 * requests with getAdManagerAdRequest and starts one primary request. Extra ad unit ids from
 * supportedCrackleAdFormatMap can add parallel requests. Every result is stored with
 * MediationManager.addLoadedAd, together with an expiry, the placement and a CrackleAd holding the
 * floor and size. Parallel requests for one load share an AtomicBoolean, which lets the callbacks
 * here call onAdLoaded through compareAndSet. They also share an AtomicInteger of pending
 * requests, and the inline failure paths report onAdFailedToLoad only when it reaches zero with
 * nothing loaded. Show methods dispatch on the runtime type of the cached object, and native ads
 * are rendered through showNativeAd.
 */
package tech.jalvalor.s14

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
import app.ads2.PaidEventReporter
import app.ads2.AdResponseReporter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import resources.R
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.ads.AdManagerInterstitialLoadCallback
import tech.jalvalor.ads.AdManagerInterstitialLoadCallback2
import tech.jalvalor.ads.AdManagerLoadCallback
import tech.jalvalor.ads.AdViewAdListener
import tech.jalvalor.ads.AppOpenContentCallback
import tech.jalvalor.ads.AppOpenLoadCallback
import tech.jalvalor.ads.BannerAdViewCountListener
import tech.jalvalor.ads.BannerAdViewListener
import tech.jalvalor.ads.InterstitialAdListener
import tech.jalvalor.ads.InterstitialContentCallback
import tech.jalvalor.ads.NativeAdListener
import tech.jalvalor.ads.RewardGrantingContentCallback
import tech.jalvalor.ads.RewardedContentCallback
import tech.jalvalor.ads.RewardedInterstitialLoadCallback
import tech.jalvalor.ads.RewardedLoadCallback
import tech.jalvalor.ads.RewardedLoadCallback2
import tech.jalvalor.ads.SimpleBannerViewListener
import tech.jalvalor.core_sdk.core.AdFormat

/**
 * Holds no instance fields: each load keeps its counters, flags and keys in local variables
 * captured by its callbacks. Loads running at the same time through the one shared instance
 * therefore keep separate bookkeeping.
 */
@Keep
class ZZS18 : SSP {

    /** Version of the Google Mobile Ads SDK. */
    override fun getSdkVersion(): String = MobileAds.getVersion().toString()

    /** Ad Mediation Id */
    override fun getName(): String = "18"

    /** Supported up to Google Mobile Ads SDK 23.3.0. */
    override fun isCompatibleWithPublisher(): Boolean {
            // Each disjunct looks at the next version component only when the higher ones are
            // equal. Examples: 22.6.0 and 23.2.9 pass, 23.3.0 passes, and 23.3.1 and 24.0.0 fail.
            val version = MobileAds.getVersion()
            return version.majorVersion < 23 || version.majorVersion == 23 && version.minorVersion < 3 || version.majorVersion == 23 && version.minorVersion == 3 && version.microVersion <= 0
        }

    @Keep
    companion object {
        /**
         * @return the shared instance of the [ZZS18] adapter.
         */
        @get:Keep
        val instance: ZZS18 = ZZS18()
    }

    /** Initializes the Mobile Ads SDK in the background. */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        onInitialized: () -> Unit
    ) {
        // The callback runs before MobileAds.initialize, inside the same background task. The
        // caller therefore hears of readiness before the SDK has finished its own initialization,
        // which matches isInitRequired returning false.
        TaskExecutor.runBackgroundTask {
            try {
                onInitialized()
                // Only an explicit true sets child-directed treatment; null and false leave the
                // request configuration as it is. The configuration is set before initialize, so
                // it is in place before any request goes out.
                if (CrackleSettings.isChildUser == true) {
                    // Starting from toBuilder keeps every setting already on the current
                    // configuration and changes only the child-directed tag.
                    val requestConfiguration =
                        MobileAds.getRequestConfiguration().toBuilder()
                            .setTagForChildDirectedTreatment(
                                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                            )
                            .build()
                    MobileAds.setRequestConfiguration(requestConfiguration)
                }
                MobileAds.initialize(context)
            } catch (ex: Throwable) {
                // Errors are reported, not rethrown. The second argument tags the report with this
                // adapter's name, the SDK version and the adapter version in the same query-string
                // form used by every catch block in this class.
                MediationManager.reportSspException(
                    ex.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
            }
        }
    }

    /**
     * Loaded ads are cached through MediationManager.addLoadedAd with an expiry in minutes, which
     * fits isCachingSupported returning true.
     */
    override fun isInitRequired(): Boolean = false

    override fun isCachingSupported(): Boolean = true

    override fun canPassKeyValueInReporting(): Int {
        return 2
    }

    /**
     * This matches getAdManagerAdRequest, which turns bidFloor into the fp custom-targeting value
     * on every request built in this class.
     */
    override fun canSetFloorPriceProgrammatically(): Boolean {
        return true
    }

    /**
     * Every format flag from here on returns true, and each of these formats has its own load and
     * show pair below.
     */
    override fun isAppOpenSupported(): Boolean {
        return true
    }

    override fun isNativeAdSupported(): Boolean {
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

    override fun isAdAttributionEnabled(): Boolean = false

    /**
     * This accepts every AdFormat. A format that toAdManagerAdSize has no case for falls back to a
     * single AdSize.BANNER.
     */
    override fun isBannerAdSupported(
        adFormat: AdFormat
    ): Boolean {
        return true
    }

    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        // True for exactly the ten AdFormat cases listed and false for any other case, so a new
        // case added to AdFormat answers false until it is listed here.
        return when (adFormat) {
            is AdFormat.B,
            is AdFormat.LB,
            is AdFormat.RB,
            is AdFormat.LeB,
            is AdFormat.CB,
            is AdFormat.AB,
            is AdFormat.I,
            is AdFormat.R,
            is AdFormat.RI,
            is AdFormat.AO -> true
            else -> false
        }
    }

    /**
     * With bidding off, getBid below has an empty body and never calls crackleInAppListener. Ads
     * come to the mediation layer only through the load methods.
     */
    override fun isBidSupported() = false

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        bidFloor: Double,
        supportedCrackleAdFormatMap: Map<AdFormat, String>,
        isExclusive: Boolean,
        placement: String,
        crackleInAppListener: InAppBidListener
    ) {
    }

    /**
     * This must stay equal to the av value written into every exception report string in this
     * class, so change both together.
     */
    override fun getAdapterVersion(): String {
        return "1.2.4.0"
    }

    /** Prepares and loads an ad. */
    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        crackleAdTrackListener: () -> Unit,
        crackleAdRevenueListener: (Double) -> Unit,
        bidFloor: Double,
        initData: Any,
        supportedCrackleAdFormatMap: Map<AdFormat, String>,
        timeoutMillis: Long,
        extra: Bundle,
        priority: Int,
        isExclusive: Boolean,
        placement: String,
        bidId: String
    ) {
        // Up to two separate AdLoader requests run their callbacks against the state declared
        // below, which is why that state lives in atomics and a Ref, not in plain local variables.
        TaskExecutor.runBackgroundTask {
            try {
                // The first successful callback sets this through compareAndSet, so onAdLoaded
                // fires only once even if both the primary and the FSN request deliver an ad. The
                // same instance is also passed to both listeners.
                val successAdLoaded = AtomicBoolean(false)
                // Only the primary request and a non-empty FSN request are loaded and counted.
                val totalNetworkCount = AtomicInteger(if (supportedCrackleAdFormatMap[AdFormat.FSN].isNullOrEmpty()) 1 else 2)
                // adFormat[0] alone picks the request extras. For B, LB and AB its position value
                // becomes the adaptiveType of getAdManagerAdRequest, and any other primary format
                // sends none. An empty list throws here, and the catch below turns that into
                // onAdFailedToLoad.
                val adRequest = when (val crackleAdFormatPrimary = adFormat[0]) {
                    is AdFormat.B -> {
                        getAdManagerAdRequest(
                            bidFloor,
                            extra,
                            crackleAdFormatPrimary.position
                        )
                    }
                    is AdFormat.LB -> {
                        getAdManagerAdRequest(
                            bidFloor,
                            extra,
                            crackleAdFormatPrimary.position
                        )
                    }
                    is AdFormat.AB -> {
                        getAdManagerAdRequest(
                            bidFloor,
                            extra,
                            crackleAdFormatPrimary.position
                        )
                    }
                    else -> {
                        getAdManagerAdRequest(bidFloor, extra)
                    }
                }
                // One mutable holder is shared by both loaded callbacks and both listeners, so
                // every one of them sees the same, growing key. Starting from bidId "b1", the
                // first delivered ad makes it "b1_<millis>", and a second delivery appends another
                // suffix to that.
                val adKey = Ref.ObjectRef<String>()
                adKey.element = bidId

                // Renders a native ad into a banner-sized layout
                val actionFuncNativeAd = { bannerAd: NativeAd ->
                    adKey.element = adKey.element + "_" + System.currentTimeMillis()
                    val parentView = RelativeLayout(context)
                    parentView.layoutParams = FrameLayout.LayoutParams(
                        context.dpToPx(320f), context.dpToPx(50f)
                    ).also { it.gravity = Gravity.CENTER }
                    val crackleAd = CrackleAd(bidFloor, 320, 50)
                    var crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(
                        R.layout.crackle_adapter_banner_secondary
                    )
                        .setHeadlineTextViewId(R.id.adHeadline)
                        .setAdvertiserTextViewId(R.id.advertiser)
                        .setIconImageViewId(R.id.adImageIcon)
                        .setOptionsContentViewGroupId(R.id.ad_options)
                        .setCallToActionButtonId(R.id.callToActionButton)
                        .build()

                    if (adFormat[0] is AdFormat.LB) {
                        // For an LB primary format the native ad is laid out at 320x100 dp with
                        // the tertiary layout, which also binds the body and the star rating. The
                        // CrackleAd height is changed to 100 so the stored size agrees with the
                        // view.
                        parentView.layoutParams = FrameLayout.LayoutParams(
                            context.dpToPx(320f),
                            context.dpToPx(100f)
                        ).also { it.gravity = Gravity.CENTER }
                        crackleAd.height = 100
                        crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(
                            R.layout.crackle_adapter_banner_tertiary
                        )
                            .setHeadlineTextViewId(R.id.adHeadline)
                            .setBodyTextViewId(R.id.adBody)
                            .setAdvertiserTextViewId(R.id.advertiser)
                            .setIconImageViewId(R.id.adImageIcon)
                            .setStarRatingContentViewGroupId(R.id.adImageStars)
                            .setOptionsContentViewGroupId(R.id.ad_options)
                            .setCallToActionButtonId(R.id.callToActionButton)
                            .build()
                    } else if (adFormat[0] == AdFormat.RB) {
                        // When adFormat[0] equals AdFormat.RB, the container becomes 300x250 dp
                        // and the quaternary layout adds a media container. Any other format keeps
                        // the 320x50 default with the secondary layout chosen above.
                        parentView.layoutParams = FrameLayout.LayoutParams(
                            context.dpToPx(300f),
                            context.dpToPx(250f)
                        ).also { it.gravity = Gravity.CENTER }
                        crackleAd.width = 300
                        crackleAd.height = 250
                        crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(
                            R.layout.crackle_adapter_banner_quaternary
                        )
                            .setHeadlineTextViewId(R.id.adHeadline)
                            .setBodyTextViewId(R.id.adBody)
                            .setAdvertiserTextViewId(R.id.advertiser)
                            .setIconImageViewId(R.id.adImageIcon)
                            .setMediaContentViewGroupId(R.id.ad_image)
                            .setStarRatingContentViewGroupId(R.id.adImageStars)
                            .setOptionsContentViewGroupId(R.id.ad_options)
                            .setCallToActionButtonId(R.id.callToActionButton)
                            .build()
                    }
                    parentView.removeAllViews()
                    parentView.addView(
                        showNativeAd(
                            context,
                            convertToCrackleNativeAd(bannerAd, context),
                            crackleNativeAdViewBinder
                        )
                    )
                    bannerAd.responseInfo?.let { responseInfo ->
                        AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
                    }
                    MediationManager.addLoadedAd(
                        context = context.applicationContext,
                        sspName = getName(),
                        adUnitType = adFormat[0],
                        adUnit = listOf(parentView),
                        expirationInMinutes = if (priority > 0) priority else 55,
                        sanitizedAdUnit = placement,
                        crackleAd = crackleAd,
                        interactionId = adKey.element
                    )
                    bannerAd.setOnPaidEventListener { adValue ->
                        PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, crackleAdRevenueListener)
                    }
                    if (successAdLoaded.compareAndSet(false, true)) {
                        // This runs only after the view has been stored and the paid listener
                        // attached, so MediationManager already holds the ad when the caller is
                        // told. Later native deliveries still store their ads but call nothing.
                        crackleAdViewAdListener.onAdLoaded(bidFloor)
                    }
                }
                // The primary AdLoader accepts either a native ad or an AdManagerAdView for
                // adUnitId. Whichever the server returns goes through actionFuncNativeAd or
                // through actionFuncAdManagerAdView below.
                val builder = AdLoader.Builder(context, adUnitId)
                    .forNativeAd {
                        actionFuncNativeAd(it)
                    }
                val actionFuncAdManagerAdView =
                    OnAdManagerAdViewLoadedListener { bannerAdLocal: AdManagerAdView ->
                        adKey.element = adKey.element + "_" + System.currentTimeMillis()
                        // Detaches the returned view from any parent before caching it.
                        // removeAllViews empties that parent of all its children, not only this
                        // view.
                        bannerAdLocal.parent?.let {
                            it as? ViewGroup
                        }?.removeAllViews()
                        // The served size goes into CrackleAd, and an AdManagerAdView without
                        // adSize is recorded as 320x250.
                        val adWidth = bannerAdLocal.adSize?.width ?: 320
                        val adHeight = bannerAdLocal.adSize?.height ?: 250
                        val crackleAd = CrackleAd(bidFloor, adWidth, adHeight)
                        bannerAdLocal.responseInfo?.let { responseInfo ->
                            AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
                        }
                        // The unit stored is a one-element list holding the AdManagerAdView
                        // itself. Expiry is priority minutes when priority is positive and 55
                        // otherwise: priority 30 gives 30, and priority 0 or -1 gives 55.
                        MediationManager.addLoadedAd(
                            context = context.applicationContext,
                            sspName = getName(),
                            adUnitType = adFormat[0],
                            adUnit = listOf(bannerAdLocal),
                            expirationInMinutes = if (priority > 0) priority else 55,
                            sanitizedAdUnit = placement,
                            crackleAd = crackleAd,
                            interactionId = adKey.element
                        )
                        // Revenue is forwarded once for each paid event, passing valueMicros, the
                        // constant 1000000 and crackleAdRevenueListener to PaidEventReporter.
                        bannerAdLocal.setOnPaidEventListener { adValue ->
                            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, crackleAdRevenueListener)
                        }
                        if (successAdLoaded.compareAndSet(false, true)) {
                            crackleAdViewAdListener.onAdLoaded(bidFloor)
                        }
                    }
                // Every format in the list adds its sizes, so the request may serve any of them.
                // For example, [B, RB] gives BANNER, 300x50, MEDIUM_RECTANGLE, BANNER,
                // LARGE_BANNER, 300x50 and 300x100, duplicates included.
                val adSizes = adFormat.flatMap { presentBannerFormat ->
                    toAdManagerAdSize(
                        presentBannerFormat,
                        context
                    )
                }
                // This listener gets the shared counter, flag and key, so the outcome of this
                // request is weighed against the FSN request started below.
                builder.forAdManagerAdView(actionFuncAdManagerAdView, *adSizes.toTypedArray())
                    .withAdListener(
                        BannerAdViewListener(
                            totalNetworkCount,
                            successAdLoaded,
                            crackleAdViewAdListener,
                            context,
                            adKey,
                            crackleAdTrackListener
                        )
                    )
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
                    .loadAd(adRequest)

                // A present, non-empty FSN entry starts a second, native-only request with its own
                // ad unit id. It renders through the same actionFuncNativeAd, so a native ad from
                // either request is laid out the same way. Its request carries no adaptiveType.
                val nativeAdKey = supportedCrackleAdFormatMap[AdFormat.FSN]
                if (!(nativeAdKey == null || nativeAdKey.isEmpty())) {
                    AdLoader.Builder(context, nativeAdKey)
                        .forNativeAd {
                            actionFuncNativeAd(it)
                        }
                        .withAdListener(
                            BannerAdViewCountListener(
                                totalNetworkCount,
                                successAdLoaded,
                                crackleAdViewAdListener,
                                context,
                                adKey,
                                crackleAdTrackListener
                            )
                        )
                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                        .build()
                        .loadAd(getAdManagerAdRequest(bidFloor, extra))
                }
            } catch (ex: Throwable) {
                // Any throw during setup, including adFormat[0] on an empty list, is reported, and
                // the load ends with getInternalErrorMsg. The loaded callbacks run later, outside
                // this try.
                MediationManager.reportSspException(
                    ex.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        crackleAdTrackListener: () -> Unit,
        crackleAdRevenueListener: (Double) -> Unit,
        bidFloor: Double,
        initData: Any,
        timeoutMillis: Long,
        extra: Bundle,
        priority: Int,
        placement: String,
        bidId: String
    ) {
        // Unlike the banner path there is no once-only flag. Every native ad this loader delivers
        // is converted, stored under AdFormat.N and followed by its own onAdLoaded.
        TaskExecutor.runBackgroundTask {
            try {
                // This holder is shared with SimpleBannerViewListener, so that listener sees the
                // key as the loaded callback extends it.
                val adKeyUnified = Ref.ObjectRef<String>()
                adKeyUnified.element = bidId
                val adLoader = AdLoader.Builder(context, adUnitId)
                    .forNativeAd {
                        adKeyUnified.element = adKeyUnified.element + "_" + System.currentTimeMillis()
                        it.responseInfo?.let { responseInfo ->
                            AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
                        }
                        // Native ads have no fixed size here, so the record carries 0x0 next to
                        // the floor.
                        val crackleAd = CrackleAd(bidFloor, 0, 0)
                        // The stored unit is the CrackleNativeAd wrapper from
                        // convertToCrackleNativeAd, not the raw NativeAd. destroyNativeAd later
                        // unwraps it again through its ad field.
                        MediationManager.addLoadedAd(
                            context = context.applicationContext,
                            sspName = getName(),
                            adUnitType = AdFormat.N,
                            adUnit = convertToCrackleNativeAd(it, context),
                            expirationInMinutes = if (priority > 0) priority else 55,
                            sanitizedAdUnit = placement,
                            crackleAd = crackleAd,
                            interactionId = adKeyUnified.element
                        )
                        it.setOnPaidEventListener { adValue ->
                            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, crackleAdRevenueListener)
                        }
                        crackleAdViewAdListener.onAdLoaded(bidFloor)
                    }
                    .withAdListener(
                        SimpleBannerViewListener(
                            crackleAdViewAdListener,
                            context,
                            adKeyUnified,
                            crackleAdTrackListener
                        )
                    )
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
                // This request carries the floor and the extras but no adaptiveType.
                adLoader.loadAd(getAdManagerAdRequest(bidFloor, extra))
            } catch (ex: Throwable) {
                MediationManager.reportSspException(
                    ex.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        crackleAdTrackListener: () -> Unit,
        crackleAdRevenueListener: (Double) -> Unit,
        bidFloor: Double,
        initData: Any,
        supportedCrackleAdFormatMap: Map<AdFormat, String>,
        timeoutMillis: Long,
        extra: Bundle,
        priority: Int,
        isExclusive: Boolean,
        placement: String,
        additionalInfo: String,
        bidId: String
    ) {
        // Mirrors loadBannerAd for U, LU and AU formats, with three differences: a single request,
        // no FSN companion and no once-only flag. Both loaded callbacks call onAdLoaded every time
        // they fire.
        TaskExecutor.runBackgroundTask {
            try {
                // For U, LU and AU the primary format's position becomes the adaptiveType that
                // getAdManagerAdRequest turns into the collapsible extra. Any other primary format
                // sends none.
                val adRequest = when (val crackleAdFormatPrimary = adFormat[0]) {
                    is AdFormat.U -> {
                        getAdManagerAdRequest(
                            bidFloor,
                            extra,
                            crackleAdFormatPrimary.position
                        )
                    }
                    is AdFormat.LU -> {
                        getAdManagerAdRequest(
                            bidFloor,
                            extra,
                            crackleAdFormatPrimary.position
                        )
                    }
                    is AdFormat.AU -> {
                        getAdManagerAdRequest(
                            bidFloor,
                            extra,
                            crackleAdFormatPrimary.position
                        )
                    }
                    else -> {
                        getAdManagerAdRequest(bidFloor, extra)
                    }
                }
                val adKey = Ref.ObjectRef<String>()
                adKey.element = bidId

                // Native results are stored as a CrackleNativeAd with a 0x0 size under
                // adFormat[0]. View results below are stored as the view itself with its served
                // size.
                val builder = AdLoader.Builder(context, adUnitId)
                    .forNativeAd {
                        adKey.element = adKey.element + "_" + System.currentTimeMillis()
                        it.responseInfo?.let { responseInfo ->
                            AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
                        }
                        val crackleAd = CrackleAd(bidFloor, 0, 0)
                        MediationManager.addLoadedAd(
                            context = context.applicationContext,
                            sspName = getName(),
                            adUnitType = adFormat[0],
                            adUnit = convertToCrackleNativeAd(it, context),
                            expirationInMinutes = if (priority > 0) priority else 55,
                            sanitizedAdUnit = placement,
                            crackleAd = crackleAd,
                            interactionId = adKey.element
                        )
                        it.setOnPaidEventListener { adValue ->
                            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, crackleAdRevenueListener)
                        }
                        crackleAdViewAdListener.onAdLoaded(bidFloor)
                    }
                val actionFuncAdManagerAdView =
                    OnAdManagerAdViewLoadedListener { unifiedAdLocal: AdManagerAdView ->
                        adKey.element = adKey.element + "_" + System.currentTimeMillis()
                        unifiedAdLocal.responseInfo?.let { responseInfo ->
                            AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
                        }
                        // Uses the same detach step and size fallback as the banner path, so a
                        // view without adSize is recorded as 320x250.
                        unifiedAdLocal.parent?.let {
                            it as? ViewGroup
                        }?.removeAllViews()
                        val adWidth = unifiedAdLocal.adSize?.width ?: 320
                        val adHeight = unifiedAdLocal.adSize?.height ?: 250
                        val crackleAd = CrackleAd(bidFloor, adWidth, adHeight)
                        MediationManager.addLoadedAd(
                            context = context.applicationContext,
                            sspName = getName(),
                            adUnitType = adFormat[0],
                            adUnit = listOf(unifiedAdLocal),
                            expirationInMinutes = if (priority > 0) priority else 55,
                            sanitizedAdUnit = placement,
                            crackleAd = crackleAd,
                            interactionId = adKey.element
                        )
                        unifiedAdLocal.setOnPaidEventListener { adValue ->
                            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, crackleAdRevenueListener)
                        }
                        crackleAdViewAdListener.onAdLoaded(bidFloor)
                    }
                // Sizes are gathered from every format in adFormat. For example, a single U entry
                // gives BANNER and 300x50.
                val adSizes = adFormat.flatMap { presentFormat ->
                    toAdManagerAdSize(
                        presentFormat,
                        context
                    )
                }
                builder.forAdManagerAdView(actionFuncAdManagerAdView, *adSizes.toTypedArray())
                    .withAdListener(
                        AdViewAdListener(
                            crackleAdViewAdListener,
                            context,
                            adKey,
                            crackleAdTrackListener
                        )
                    )
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
                    .loadAd(adRequest)
            } catch (ex: Throwable) {
                MediationManager.reportSspException(
                    ex.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                // As in loadBannerAd, only exceptions thrown while the request is set up reach
                // this catch.
                crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /** Loads an ad. */
    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleAdTrackListener: () -> Unit,
        crackleAdRevenueListener: (Double) -> Unit,
        bidFloor: Double,
        initData: Any,
        supportedCrackleAdFormatMap: Map<AdFormat, String>,
        timeoutMillis: Long,
        extra: Bundle,
        priority: Int,
        placement: String
    ) {
        // The primary load and the loop over extra ad unit ids both start on the main thread. Only
        // FSN entries lead to extra requests, and each of those runs on a background task.
        TaskExecutor.runOnMainThread {
            try {
                val successAdLoaded = AtomicBoolean(false)
                val totalNetworkCount = AtomicInteger(supportedCrackleAdFormatMap.size + 1)
                // The primary request's callback gets the shared flag and counter, the adapter and
                // the storage parameters. The counter is created before this call, so the loop
                // below counts against the same total.
                AppOpenAd.load(
                    context,
                    adUnitId,
                    getAdManagerAdRequest(
                        bidFloor,
                        extra
                    ),
                    AppOpenLoadCallback(
                        context,
                        bidFloor,
                        this@ZZS18,
                        priority,
                        placement,
                        successAdLoaded,
                        crackleAdListener,
                        crackleAdRevenueListener,
                        totalNetworkCount
                    )
                )

                for (addNetwork in supportedCrackleAdFormatMap) {
                    val crackleAdFormat = addNetwork.key
                    val adNetworkKey = addNetwork.value
                    when (crackleAdFormat) {
                        is AdFormat.FSN -> {
                            // Only a non-empty id is requested. The resulting native ad is stored
                            // under AdFormat.AO with an empty interactionId, so showAppOpenAd
                            // later finds a CrackleNativeAd and renders it full screen.
                            if (adNetworkKey.isNotEmpty()) {
                                TaskExecutor.runBackgroundTask {
                                    AdLoader.Builder(context, adNetworkKey)
                                        .forNativeAd {
                                            it.responseInfo?.let { responseInfo ->
                                                AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
                                            }
                                            val crackleAd = CrackleAd(bidFloor, 0, 0)
                                            MediationManager.addLoadedAd(
                                                context = context.applicationContext,
                                                sspName = getName(),
                                                adUnitType = AdFormat.AO,
                                                adUnit = convertToCrackleNativeAd(it, context),
                                                expirationInMinutes = if (priority > 0) priority else 55,
                                                sanitizedAdUnit = placement,
                                                crackleAd = crackleAd,
                                                interactionId = ""
                                            )
                                            it.setOnPaidEventListener { adValue ->
                                                PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, crackleAdRevenueListener)
                                            }
                                            // Whichever of the primary and FSN requests succeeds
                                            // first triggers onAdLoaded. A later success still
                                            // stores its ad but calls nothing.
                                            if (successAdLoaded.compareAndSet(false, true)) {
                                                crackleAdListener.onAdLoaded(bidFloor)
                                            }
                                        }
                                        .withAdListener(
                                            InterstitialAdListener(
                                                totalNetworkCount,
                                                successAdLoaded,
                                                crackleAdListener,
                                                context,
                                                crackleAdTrackListener
                                            )
                                        )
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()
                                        .loadAd(getAdManagerAdRequest(bidFloor, extra))
                                }
                            } else {
                                MediationManager.reportSspException(
                                    "ad unit Id empty = $adNetworkKey for format = $crackleAdFormat in rewarded interstitial",
                                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )
                                // An empty id counts as a request that has ended. If it was the
                                // last one pending and nothing has loaded, the whole load fails
                                // here. decrementAndGet changes and reads the counter in one
                                // atomic step, so two paths cannot both see the same zero.
                                if (totalNetworkCount.decrementAndGet() == 0 && !successAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }
                        else -> {
                            MediationManager.reportSspException(
                                "unsupported ad format to call in app open,  ad unit Id = $adNetworkKey ad format = $crackleAdFormat",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )
                            // Formats other than FSN are not requested by this method. They are
                            // reported and counted down the same way as an empty id.
                            if (totalNetworkCount.decrementAndGet() == 0 && !successAdLoaded.get()) {
                                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                // A thrown exception is reported to the SSP log and fails the load.
                MediationManager.reportSspException(
                    ex.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                // Only exceptions thrown while the requests are set up on this main-thread task
                // reach this catch. Exceptions inside the background native loaders started above
                // do not.
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /** Shows an app open ad. */
    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleAdTrackListener: () -> Unit,
        crackleAdRevenueListener: (Double) -> Unit,
        timeoutMillis: Int
    ) {
        // Dispatches on what loadAppOpenAd can store: an AppOpenAd from the primary request or a
        // CrackleNativeAd from an FSN request. Any other object is reported and answered with
        // onAdFailedToShow.
        try {
            if (ad is AppOpenAd) {
                // The content callback is attached before show, so it is in place when the ad's
                // events begin. Both steps run on the activity's UI thread.
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        AppOpenContentCallback(crackleAdListener, this@ZZS18, crackleAdTrackListener)
                    ad.show(activity)
                }
            } else if (ad is CrackleNativeAd) {
                // The native fallback uses the full-screen primary layout, binding headline, body,
                // advertiser, icon, media, stars and call-to-action. This binder sets no
                // ad-options view.
                val crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(
                    R.layout.crackle_adapter_interstitial_primary
                )
                    .setHeadlineTextViewId(R.id.adHeadline)
                    .setBodyTextViewId(R.id.adBody)
                    .setAdvertiserTextViewId(R.id.advertiser)
                    .setIconImageViewId(R.id.adImageIcon)
                    .setMediaContentViewGroupId(R.id.ad_image)
                    .setStarRatingContentViewGroupId(R.id.adImageStars)
                    .setCallToActionButtonId(R.id.callToActionButton)
                    .build()
                // The view is built with the application context, and
                // MediationManager.showFullScreenAd then hosts it with the timeout. The last
                // argument is null here, where the rewarded show methods pass
                // crackleUserRewardListener.
                val view = showNativeAd(
                    activity.applicationContext,
                    ad,
                    crackleNativeAdViewBinder
                )
                MediationManager.showFullScreenAd(
                    activity,
                    getName(),
                    view,
                    null,
                    crackleAdListener,
                    timeoutMillis,
                    ad,
                    null
                )
            } else {
                MediationManager.reportSspException(
                    "adAppOpen=$ad",
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                // Reached when the cached object is neither an AppOpenAd nor a CrackleNativeAd.
                // Its string form goes into the report so the stored type can be seen.
                crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleAdTrackListener: () -> Unit,
        crackleAdRevenueListener: (Double) -> Unit,
        bidFloor: Double,
        initData: Any,
        supportedCrackleAdFormatMap: Map<AdFormat, String>,
        timeoutMillis: Long,
        extra: Bundle,
        priority: Int,
        placement: String
    ) {
        // Same parallel scheme as loadAppOpenAd: the primary AdManagerInterstitialAd request, plus
        // one native request for each non-empty FSN entry, stored under AdFormat.I.
        TaskExecutor.runOnMainThread {
            try {
                val successAdLoaded = AtomicBoolean(false)
                // An empty map gives 1, so only the primary callback decides the outcome. Each
                // further entry adds one pending slot.
                val totalNetworkCount = AtomicInteger(supportedCrackleAdFormatMap.size + 1)
                AdManagerInterstitialAd.load(
                    context,
                    adUnitId,
                    getAdManagerAdRequest(
                        bidFloor,
                        extra
                    ),
                    AdManagerLoadCallback(
                        totalNetworkCount,
                        successAdLoaded,
                        crackleAdListener,
                        context,
                        bidFloor,
                        this@ZZS18,
                        priority,
                        placement,
                        crackleAdRevenueListener
                    )
                )

                for (addNetwork in supportedCrackleAdFormatMap) {
                    val crackleAdFormat = addNetwork.key
                    val adNetworkKey = addNetwork.value
                    when (crackleAdFormat) {
                        is AdFormat.FSN -> {
                            if (adNetworkKey.isNotEmpty()) {
                                // The native loader runs on a background task while the loop goes
                                // on on the main thread, so this request can start after the loop
                                // has finished.
                                TaskExecutor.runBackgroundTask {
                                    AdLoader.Builder(context, adNetworkKey)
                                        .forNativeAd {
                                            it.responseInfo?.let { responseInfo ->
                                                AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
                                            }
                                            val crackleAd = CrackleAd(bidFloor, 0, 0)
                                            MediationManager.addLoadedAd(
                                                context = context.applicationContext,
                                                sspName = getName(),
                                                adUnitType = AdFormat.I,
                                                adUnit = convertToCrackleNativeAd(it, context),
                                                expirationInMinutes = if (priority > 0) priority else 55,
                                                sanitizedAdUnit = placement,
                                                crackleAd = crackleAd,
                                                interactionId = ""
                                            )
                                            it.setOnPaidEventListener { adValue ->
                                                PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, crackleAdRevenueListener)
                                            }
                                            // The flag is shared with AdManagerLoadCallback, so
                                            // only the first success among the primary and native
                                            // requests calls onAdLoaded.
                                            if (successAdLoaded.compareAndSet(false, true)) {
                                                crackleAdListener.onAdLoaded(bidFloor)
                                            }
                                        }
                                        .withAdListener(
                                            InterstitialAdListener(
                                                totalNetworkCount,
                                                successAdLoaded,
                                                crackleAdListener,
                                                context,
                                                crackleAdTrackListener
                                            )
                                        )
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()
                                        .loadAd(getAdManagerAdRequest(bidFloor, extra))
                                }
                            } else {
                                MediationManager.reportSspException(
                                    "ad unit Id empty = $adNetworkKey for format = $crackleAdFormat in interstitial",
                                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )
                                // Empty ids end their slot at once. With a map holding only an
                                // empty FSN id, the counter starts at 2 and drops to 1 here, and
                                // the primary request still decides the outcome.
                                if (totalNetworkCount.decrementAndGet() == 0 && !successAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }
                        else -> {
                            MediationManager.reportSspException(
                                "unsupported ad format to call in interstitial,  ad unit Id = $adNetworkKey ad format = $crackleAdFormat",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )
                            // Any key other than FSN is reported as unsupported and counted down
                            // without starting a request.
                            if (totalNetworkCount.decrementAndGet() == 0 && !successAdLoaded.get()) {
                                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                MediationManager.reportSspException(
                    ex.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /** Shows an Interstitial Ad. */
    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleAdTrackListener: () -> Unit,
        crackleAdRevenueListener: (Double) -> Unit,
        timeoutMillis: Int
    ) {
        try {
            // Accepts the two kinds loadInterstitialAd can store: an AdManagerInterstitialAd from
            // the primary request or a CrackleNativeAd from an FSN request.
            if (ad is AdManagerInterstitialAd) {
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        InterstitialContentCallback(crackleAdListener, this@ZZS18, crackleAdTrackListener)
                    ad.show(activity)
                }
            } else if (ad is CrackleNativeAd) {
                val crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(
                    R.layout.crackle_adapter_interstitial_primary
                )
                    .setHeadlineTextViewId(R.id.adHeadline)
                    .setBodyTextViewId(R.id.adBody)
                    .setAdvertiserTextViewId(R.id.advertiser)
                    .setIconImageViewId(R.id.adImageIcon)
                    .setMediaContentViewGroupId(R.id.ad_image)
                    .setStarRatingContentViewGroupId(R.id.adImageStars)
                    .setCallToActionButtonId(R.id.callToActionButton)
                    .build()
                // Renders the same full-screen primary layout as showAppOpenAd, and no reward
                // listener is passed to showFullScreenAd.
                val view = showNativeAd(
                    activity.applicationContext,
                    ad,
                    crackleNativeAdViewBinder
                )
                MediationManager.showFullScreenAd(
                    activity,
                    getName(),
                    view,
                    null,
                    crackleAdListener,
                    timeoutMillis,
                    ad,
                    null
                )
            } else {
                MediationManager.reportSspException(
                    "adInterstitial=$ad",
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleAdTrackListener: () -> Unit,
        crackleAdRevenueListener: (Double) -> Unit,
        bidFloor: Double,
        initData: Any,
        supportedCrackleAdFormatMap: Map<AdFormat, String>,
        timeoutMillis: Long,
        extra: Bundle,
        priority: Int,
        placement: String
    ) {
        TaskExecutor.runOnMainThread {
            try {
                val successAdLoaded = AtomicBoolean(false)
                val totalNetworkCount = AtomicInteger(supportedCrackleAdFormatMap.size + 1)
                RewardedInterstitialAd.load(
                    context,
                    adUnitId,
                    getAdManagerAdRequest(
                        bidFloor,
                        extra
                    ),
                    RewardedInterstitialLoadCallback(
                        totalNetworkCount,
                        successAdLoaded,
                        crackleAdListener,
                        context,
                        bidFloor,
                        this@ZZS18,
                        priority,
                        placement,
                        crackleAdRevenueListener
                    )
                )

                for (addNetwork in supportedCrackleAdFormatMap) {
                    val crackleAdFormat = addNetwork.key
                    val adNetworkKey = addNetwork.value
                    when (crackleAdFormat) {
                        is AdFormat.I -> {
                            if (adNetworkKey.isNotEmpty()) {
                                // The interstitial request starts right here on the main thread;
                                // only the native loader below moves to a background task.
                                // AdManagerInterstitialLoadCallback2 gets the shared flag and
                                // counter.
                                AdManagerInterstitialAd.load(
                                    context,
                                    adNetworkKey,
                                    getAdManagerAdRequest(
                                        bidFloor,
                                        extra
                                    ),
                                    AdManagerInterstitialLoadCallback2(
                                        totalNetworkCount,
                                        successAdLoaded,
                                        crackleAdListener,
                                        context,
                                        bidFloor,
                                        this@ZZS18,
                                        priority,
                                        placement,
                                        crackleAdRevenueListener
                                    )
                                )
                            } else {
                                MediationManager.reportSspException(
                                    "ad unit Id empty = $adNetworkKey for format = $crackleAdFormat in rewarded interstitial",
                                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )
                                if (totalNetworkCount.decrementAndGet() == 0 && !successAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }
                        is AdFormat.FSN -> {
                            if (adNetworkKey.isNotEmpty()) {
                                TaskExecutor.runBackgroundTask {
                                    AdLoader.Builder(context, adNetworkKey)
                                        .forNativeAd {
                                            it.responseInfo?.let { responseInfo ->
                                                AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
                                            }
                                            val crackleAd = CrackleAd(bidFloor, 0, 0)
                                            MediationManager.addLoadedAd(
                                                context = context.applicationContext,
                                                sspName = getName(),
                                                adUnitType = AdFormat.RI,
                                                adUnit = convertToCrackleNativeAd(it, context),
                                                expirationInMinutes = if (priority > 0) priority else 55,
                                                sanitizedAdUnit = placement,
                                                crackleAd = crackleAd,
                                                interactionId = ""
                                            )
                                            it.setOnPaidEventListener { adValue ->
                                                PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, crackleAdRevenueListener)
                                            }
                                            // Through the shared flag, this native success
                                            // competes with the primary and interstitial requests
                                            // for the single onAdLoaded.
                                            if (successAdLoaded.compareAndSet(false, true)) {
                                                crackleAdListener.onAdLoaded(bidFloor)
                                            }
                                        }
                                        .withAdListener(
                                            NativeAdListener(
                                                totalNetworkCount,
                                                successAdLoaded,
                                                crackleAdListener,
                                                context,
                                                crackleAdTrackListener
                                            )
                                        )
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()
                                        .loadAd(getAdManagerAdRequest(bidFloor, extra))
                                }
                            } else {
                                MediationManager.reportSspException(
                                    "ad unit Id empty = $adNetworkKey for format = $crackleAdFormat in rewarded interstitial",
                                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )
                                if (totalNetworkCount.decrementAndGet() == 0 && !successAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }
                        else -> {
                            MediationManager.reportSspException(
                                "unsupported ad format to call in rewarded interstitial,  ad unit Id = $adNetworkKey ad format = $crackleAdFormat",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )
                            // Keys such as AO or R are not requested here. Each one is reported
                            // and frees its slot right away.
                            if (totalNetworkCount.decrementAndGet() == 0 && !successAdLoaded.get()) {
                                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                MediationManager.reportSspException(
                    ex.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /** Shows a rewarded interstitial ad. */
    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        crackleAdTrackListener: () -> Unit,
        crackleAdRevenueListener: (Double) -> Unit,
        timeoutMillis: Int
    ) {
        try {
            if (ad is RewardedInterstitialAd) {
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        RewardedContentCallback(crackleAdListener, this@ZZS18, crackleAdTrackListener)
                    // The SDK's reward item is copied into a CrackleReward, keeping its amount and
                    // type, and handed to crackleUserRewardListener.
                    ad.show(activity) {
                        crackleUserRewardListener.onUserRewarded(
                            CrackleReward(
                                it.amount,
                                it.type
                            )
                        )
                    }
                }
            } else if (ad is AdManagerInterstitialAd) {
                activity.runOnUiThread {
                    // AdManagerInterstitialAd.show takes no reward callback, so the user reward
                    // listener goes into RewardGrantingContentCallback instead.
                    ad.fullScreenContentCallback = RewardGrantingContentCallback(
                        crackleAdListener,
                        crackleUserRewardListener,
                        this@ZZS18,
                        crackleAdTrackListener
                    )
                    ad.show(activity)
                }
            } else if (ad is CrackleNativeAd) {
                val crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(
                    R.layout.crackle_adapter_interstitial_primary
                )
                    .setHeadlineTextViewId(R.id.adHeadline)
                    .setBodyTextViewId(R.id.adBody)
                    .setAdvertiserTextViewId(R.id.advertiser)
                    .setIconImageViewId(R.id.adImageIcon)
                    .setMediaContentViewGroupId(R.id.ad_image)
                    .setStarRatingContentViewGroupId(R.id.adImageStars)
                    .setCallToActionButtonId(R.id.callToActionButton)
                    .build()
                val view = showNativeAd(
                    activity.applicationContext,
                    ad,
                    crackleNativeAdViewBinder
                )
                // Unlike showInterstitialAd, the native path passes crackleUserRewardListener as
                // the last argument of showFullScreenAd.
                MediationManager.showFullScreenAd(
                    activity,
                    getName(),
                    view,
                    null,
                    crackleAdListener,
                    timeoutMillis,
                    ad,
                    crackleUserRewardListener
                )
            } else {
                MediationManager.reportSspException(
                    "adRewardedInterstitial=$ad",
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    /** Prepares and loads a rewarded ad. */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        crackleAdTrackListener: () -> Unit,
        crackleAdRevenueListener: (Double) -> Unit,
        bidFloor: Double,
        initData: Any,
        supportedCrackleAdFormatMap: Map<AdFormat, String>,
        timeoutMillis: Long,
        extra: Bundle,
        priority: Int,
        placement: String
    ) {
        TaskExecutor.runOnMainThread {
            try {
                val successAdLoaded = AtomicBoolean(false)
                val totalNetworkCount = AtomicInteger(supportedCrackleAdFormatMap.size + 1)
                RewardedAd.load(
                    context,
                    adUnitId,
                    getAdManagerAdRequest(
                        bidFloor,
                        extra
                    ),
                    RewardedLoadCallback(
                        totalNetworkCount,
                        successAdLoaded,
                        crackleAdListener,
                        context,
                        bidFloor,
                        this@ZZS18,
                        priority,
                        placement,
                        crackleAdRevenueListener
                    )
                )

                for (addNetwork in supportedCrackleAdFormatMap) {
                    val crackleAdFormat = addNetwork.key
                    val adNetworkKey = addNetwork.value
                    when (crackleAdFormat) {
                        is AdFormat.I -> {
                            if (adNetworkKey.isNotEmpty()) {
                                // Uses AdManagerInterstitialLoadCallback, while
                                // loadRewardedInterstitialAd uses
                                // AdManagerInterstitialLoadCallback2 for the same kind of request.
                                AdManagerInterstitialAd.load(
                                    context,
                                    adNetworkKey,
                                    getAdManagerAdRequest(
                                        bidFloor,
                                        extra
                                    ),
                                    AdManagerInterstitialLoadCallback(
                                        totalNetworkCount,
                                        successAdLoaded,
                                        crackleAdListener,
                                        context,
                                        bidFloor,
                                        this@ZZS18,
                                        priority,
                                        placement,
                                        crackleAdRevenueListener
                                    )
                                )
                            } else {
                                MediationManager.reportSspException(
                                    "ad unit Id empty = $adNetworkKey for format = $crackleAdFormat in rewarded",
                                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )
                                if (totalNetworkCount.decrementAndGet() == 0 && !successAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }
                        is AdFormat.FSN -> {
                            if (adNetworkKey.isNotEmpty()) {
                                // As in the other full-screen loaders, the native request runs on
                                // a background task while the loop goes on.
                                TaskExecutor.runBackgroundTask {
                                    AdLoader.Builder(context, adNetworkKey)
                                        .forNativeAd {
                                            it.responseInfo?.let { responseInfo ->
                                                AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
                                            }
                                            val crackleAd = CrackleAd(bidFloor, 0, 0)
                                            MediationManager.addLoadedAd(
                                                context = context.applicationContext,
                                                sspName = getName(),
                                                adUnitType = AdFormat.R,
                                                adUnit = convertToCrackleNativeAd(it, context),
                                                expirationInMinutes = if (priority > 0) priority else 55,
                                                sanitizedAdUnit = placement,
                                                crackleAd = crackleAd,
                                                interactionId = ""
                                            )
                                            it.setOnPaidEventListener { adValue ->
                                                PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, crackleAdRevenueListener)
                                            }
                                            if (successAdLoaded.compareAndSet(false, true)) {
                                                crackleAdListener.onAdLoaded(bidFloor)
                                            }
                                        }
                                        .withAdListener(
                                            NativeAdListener(
                                                totalNetworkCount,
                                                successAdLoaded,
                                                crackleAdListener,
                                                context,
                                                crackleAdTrackListener
                                            )
                                        )
                                        .withNativeAdOptions(NativeAdOptions.Builder().build())
                                        .build()
                                        .loadAd(getAdManagerAdRequest(bidFloor, extra))
                                }
                            } else {
                                MediationManager.reportSspException(
                                    "ad unit Id empty = $adNetworkKey for format = $crackleAdFormat in rewarded",
                                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )
                                if (totalNetworkCount.decrementAndGet() == 0 && !successAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }
                        is AdFormat.RI -> {
                            if (adNetworkKey.isNotEmpty()) {
                                // An RI entry loads a RewardedInterstitialAd through
                                // RewardedLoadCallback2, which gets the same flag and counter as
                                // the primary callback.
                                RewardedInterstitialAd.load(
                                    context,
                                    adNetworkKey,
                                    getAdManagerAdRequest(
                                        bidFloor,
                                        extra
                                    ),
                                    RewardedLoadCallback2(
                                        totalNetworkCount,
                                        successAdLoaded,
                                        crackleAdListener,
                                        context,
                                        bidFloor,
                                        this@ZZS18,
                                        priority,
                                        placement,
                                        crackleAdRevenueListener
                                    )
                                )
                            } else {
                                MediationManager.reportSspException(
                                    "ad unit Id empty = $adNetworkKey for format = $crackleAdFormat in rewarded",
                                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                                )
                                if (totalNetworkCount.decrementAndGet() == 0 && !successAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                                }
                            }
                        }
                        else -> {
                            MediationManager.reportSspException(
                                "unsupported ad format to call in rewarded,  ad unit Id = $adNetworkKey ad format = $crackleAdFormat",
                                "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                            )
                            // Every key other than I, FSN and RI is reported and frees its pending
                            // slot at once. With {AO: "u4"} the counter goes from 2 to 1, and the
                            // primary request decides alone.
                            if (totalNetworkCount.decrementAndGet() == 0 && !successAdLoaded.get()) {
                                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                MediationManager.reportSspException(
                    ex.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            }
        }
    }

    /** Shows a rewarded ad. */
    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        crackleAdTrackListener: () -> Unit,
        crackleAdRevenueListener: (Double) -> Unit,
        timeoutMillis: Int
    ) {
        try {
            // Dispatches over the four result types loadRewardedAd can store. RewardedAd and
            // RewardedInterstitialAd report rewards through their show callbacks.
            // AdManagerInterstitialAd reports them through RewardGrantingContentCallback, and
            // CrackleNativeAd through showFullScreenAd.
            if (ad is RewardedAd) {
                activity.runOnUiThread {
                    ad.fullScreenContentCallback =
                        RewardedContentCallback(crackleAdListener, this@ZZS18, crackleAdTrackListener)
                    ad.show(activity) {
                        crackleUserRewardListener.onUserRewarded(
                            CrackleReward(
                                it.amount,
                                it.type
                            )
                        )
                    }
                }
            } else if (ad is AdManagerInterstitialAd) {
                activity.runOnUiThread {
                    ad.fullScreenContentCallback = RewardGrantingContentCallback(
                        crackleAdListener,
                        crackleUserRewardListener,
                        this@ZZS18,
                        crackleAdTrackListener
                    )
                    ad.show(activity)
                }
            } else if (ad is CrackleNativeAd) {
                val crackleNativeAdViewBinder = CrackleNativeAdViewBinder.Builder(
                    R.layout.crackle_adapter_interstitial_primary
                )
                    .setHeadlineTextViewId(R.id.adHeadline)
                    .setBodyTextViewId(R.id.adBody)
                    .setAdvertiserTextViewId(R.id.advertiser)
                    .setIconImageViewId(R.id.adImageIcon)
                    .setMediaContentViewGroupId(R.id.ad_image)
                    .setStarRatingContentViewGroupId(R.id.adImageStars)
                    .setCallToActionButtonId(R.id.callToActionButton)
                    .build()
                val view = showNativeAd(
                    activity.applicationContext,
                    ad,
                    crackleNativeAdViewBinder
                )
                MediationManager.showFullScreenAd(
                    activity,
                    getName(),
                    view,
                    null,
                    crackleAdListener,
                    timeoutMillis,
                    ad,
                    crackleUserRewardListener
                )
            } else if (ad is RewardedInterstitialAd) {
                // A rewarded interstitial from an RI entry is shown with RewardedContentCallback,
                // and its reward is forwarded exactly like a RewardedAd's.
                activity.runOnUiThread {
                    ad.fullScreenContentCallback = RewardedContentCallback(
                        crackleAdListener,
                        this@ZZS18,
                        crackleAdTrackListener
                    )
                    ad.show(activity) {
                        crackleUserRewardListener.onUserRewarded(
                            CrackleReward(
                                it.amount,
                                it.type
                            )
                        )
                    }
                }
            } else {
                MediationManager.reportSspException(
                    "adRewarded=$ad",
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
                crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    /** Registers a WebView with the Mobile Ads SDK. */
    override fun registerWebView(webView: WebView) {
        // Passes the WebView straight to MobileAds.registerWebView, with no try block.
        MobileAds.registerWebView(webView)
    }

    /** Called to set the volume of the SDK. */
    override fun setAppVolume(context: Context, volume: Double) {
        // The Double is narrowed to Float for the SDK. Any exception from setAppVolume is
        // swallowed without a report.
        val appVolume = volume.toFloat()
        try {
            MobileAds.setAppVolume(appVolume)
        } catch (ex: Throwable) {
            // ignore
        }
    }

    override fun destroyBannerAd(any: Any) {
        // Runs on the main thread and destroys at most the outermost view and its first child;
        // deeper descendants are not visited.
        TaskExecutor.runOnMainThread {
            try {
                // Two stored shapes are covered. A container whose first child is an
                // AdManagerAdView or NativeAdView has that child destroyed, as with the
                // RelativeLayout from the banner native path. A group that is itself an
                // AdManagerAdView or NativeAdView is destroyed directly. An empty group gives a
                // null first child and falls to the else branch.
                if (any is ViewGroup) {
                    when (val view = any.getChildAt(0)) {
                        is AdManagerAdView -> view.destroy()
                        is NativeAdView -> view.destroy()
                        else -> {}
                    }
                    (any as? AdManagerAdView)?.destroy()
                    (any as? NativeAdView)?.destroy()
                }
            } catch (ex: Throwable) {
                MediationManager.reportSspException(
                    ex.stackTraceToString(),
                    "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                )
            }
        }
    }

    /** Called to destroy native ad. */
    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            // Only the wrapped object is destroyed, and only when it is a NativeAd. Any other
            // wrapper is left alone without a report.
            val nativeAd = ad.ad
            if (nativeAd is NativeAd) {
                nativeAd.destroy()
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    /**
     * Only a CrackleNativeAd is destroyed, through destroyNativeAd. Any other object, such as an
     * AppOpenAd, is left untouched.
     */
    override fun destroyAppOpenAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    /**
     * Same rule as destroyAppOpenAd: a CrackleNativeAd goes to destroyNativeAd, and an
     * AdManagerInterstitialAd is left untouched.
     */
    override fun destroyInterstitialAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    /**
     * A CrackleNativeAd goes to destroyNativeAd; RewardedAd and the other SDK objects are left
     * untouched.
     */
    override fun destroyRewardedAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    /**
     * A CrackleNativeAd goes to destroyNativeAd; any other object is left untouched.
     */
    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            if (ad is CrackleNativeAd) {
                destroyNativeAd(ad)
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
    }

    override fun showMaxNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        mainView: View?,
        container: ViewGroup,
        mediaView: View?,
        clickableViews: List<View>
    ): ViewGroup {
        // Wraps caller-supplied views in a NativeAdView in one of two modes: positional when
        // mainView is given, and tag-driven otherwise. Any throw in either mode is reported and
        // ends in the empty FrameLayout returned at the bottom.
        try {
            val nativeAd = ad.ad
            // Only a wrapped NativeAd is handled. Any other wrapper goes, without a report, to the
            // FrameLayout fallback.
            if (nativeAd is NativeAd) {
                // The NativeAdView is built with the container's context. The return statements
                // inside these inline lambdas leave showMaxNativeAd itself.
                return container.context.let { context ->
                    NativeAdView(context)
                        .also { nativeAdView ->
                            if (mainView != null) {
                                // In positional mode, mainView becomes the ad's content, and
                                // clickableViews must hold at least five views in this order:
                                // icon, headline, advertiser, body, call-to-action. A shorter list
                                // throws and produces the fallback.
                                nativeAdView.addView(mainView)
                                nativeAdView.iconView = clickableViews[0]
                                nativeAdView.headlineView = clickableViews[1]
                                nativeAdView.advertiserView = clickableViews[2]
                                nativeAdView.bodyView = clickableViews[3]
                                nativeAdView.callToActionView = clickableViews[4]
                                // The runtime type picks the slot: a MediaView fills mediaView, an
                                // ImageView fills imageView, and anything else fills neither.
                                when (mediaView) {
                                    is MediaView -> {
                                        nativeAdView.mediaView = mediaView
                                    }
                                    is ImageView -> {
                                        nativeAdView.imageView = mediaView
                                    }
                                    else -> {
                                    }
                                }
                                // setNativeAd comes after every asset view has been assigned, so
                                // the registration sees the complete set.
                                nativeAdView.setNativeAd(nativeAd)
                                return nativeAdView
                            }
                            // Clickable views are identified by an Int tag
                            clickableViews.forEach {
                                // In tagged mode, untagged views are skipped. A tag that is not an
                                // Int throws and sends the whole method to the fallback. Tag 1
                                // maps to headline, 8 to advertiser, 3 to icon, 4 to body and 5 to
                                // call-to-action. Any other Int is ignored.
                                val tag = it.tag ?: return@forEach
                                when (tag as Int) {
                                    1 -> {
                                        nativeAdView.headlineView = it
                                    }
                                    8 -> {
                                        nativeAdView.advertiserView = it
                                    }
                                    3 -> {
                                        nativeAdView.iconView = it
                                    }
                                    4 -> {
                                        nativeAdView.bodyView = it
                                    }
                                    5 -> {
                                        nativeAdView.callToActionView = it
                                    }
                                }
                            }
                            // When mediaView is null or has no ViewGroup parent, the block below
                            // that would register the ad does not run, so the ad is registered
                            // here.
                            if (mediaView?.parent !is ViewGroup) {
                                nativeAdView.setNativeAd(nativeAd)
                            }
                            mediaView?.let { contentView ->
                                if (contentView.parent != null && contentView.parent is ViewGroup) {
                                    // The media view leaves its old parent, and the NativeAdView,
                                    // wrapping the media view or its placeholder, later takes its
                                    // place in that same parent.
                                    val oldParent = contentView.parent as ViewGroup
                                    oldParent.removeView(contentView)
                                    var shouldBeSameSize = false
                                    // A RelativeLayout or FrameLayout parent takes the
                                    // NativeAdView with MATCH_PARENT params. Any other parent gets
                                    // it measured and laid out by hand to the parent's current
                                    // size.
                                    if (oldParent is RelativeLayout || oldParent is FrameLayout) {
                                        shouldBeSameSize = true
                                    }
                                    var finalMediaView = contentView
                                    // Only in the measured case, a MediaView whose content has
                                    // video is swapped for a ChildMediaView. That
                                    // placeholder is what gets added to the NativeAdView.
                                    if (!shouldBeSameSize && finalMediaView is MediaView) {
                                        if (finalMediaView.mediaContent?.hasVideoContent() == true) {
                                            val placeholderView = ChildMediaView(container.context)
                                            // The original view's content is set to the ad's
                                            // mediaContent before it is swapped out. From this
                                            // point only the ChildMediaView is added to the
                                            // NativeAdView.
                                            finalMediaView.mediaContent = nativeAd.mediaContent
                                            finalMediaView = placeholderView
                                        }
                                    }
                                    nativeAdView.addView(
                                        finalMediaView,
                                        ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT
                                        )
                                    )
                                    // The slot follows finalMediaView's runtime type, so a view
                                    // that is neither a MediaView nor an ImageView fills no media
                                    // slot.
                                    when (finalMediaView) {
                                        is MediaView -> {
                                            nativeAdView.mediaView = finalMediaView
                                        }
                                        is ImageView -> {
                                            nativeAdView.imageView = finalMediaView
                                        }
                                        else -> {}
                                    }
                                    nativeAdView.setNativeAd(nativeAd)
                                    val nativeAdLayoutParams =
                                        ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT
                                        )
                                    if (shouldBeSameSize) {
                                        oldParent.addView(nativeAdView, nativeAdLayoutParams)
                                    } else {
                                        // Both measure specs are exact, taken from the old
                                        // parent's current width and height. If that parent has
                                        // not been laid out yet, both are 0 and the NativeAdView
                                        // ends up 0x0.
                                        nativeAdView.measure(
                                            View.MeasureSpec.makeMeasureSpec(
                                                oldParent.width,
                                                View.MeasureSpec.EXACTLY
                                            ),
                                            View.MeasureSpec.makeMeasureSpec(
                                                oldParent.height,
                                                View.MeasureSpec.EXACTLY
                                            )
                                        )
                                        nativeAdView.layout(
                                            0,
                                            0,
                                            oldParent.width,
                                            oldParent.height
                                        )
                                        oldParent.addView(nativeAdView)
                                    }
                                }
                            }
                        }
                }
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
        // Fallback for every path that did not return earlier: a blank FrameLayout built from the
        // context argument, not from the container's context.
        return FrameLayout(context)
    }

    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            val nativeAdSec = ad.ad
            if (nativeAdSec is NativeAd) {
                // Each call makes a fresh NativeAdView and MediaView. The layout is inflated with
                // no parent, so the layout_ attributes on its root are ignored.
                val adView = NativeAdView(context)
                val mediaView = MediaView(context)
                val inflater = LayoutInflater.from(context).inflate(crackleNativeAdViewBinder.layoutResourceId, null)
                try {
                    // Each asset has its own try block. A view that is missing or of the wrong
                    // type is reported, and the other assets still render. An id of -1 skips that
                    // asset.
                    if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                        inflater.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId).also {
                            if (nativeAdSec.headline != null) {
                                it.text = nativeAdSec.headline
                                adView.headlineView = it
                            } else {
                                // INVISIBLE keeps the empty view's space, so the rest of the
                                // layout does not move when this asset is missing.
                                it.visibility = View.INVISIBLE
                            }
                        }
                    }
                } catch (ex: Throwable) {
                    MediationManager.reportSspException(
                        ex.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                        inflater.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId).also {
                            // A call-to-action view that is not a TextView is registered as it is.
                            // A TextView also gets the text. With no callToAction, either kind is
                            // hidden and left unregistered.
                            when {
                                it !is TextView && nativeAdSec.callToAction != null -> {
                                    adView.callToActionView = it
                                }
                                it is TextView && nativeAdSec.callToAction != null -> {
                                    it.text = nativeAdSec.callToAction
                                    adView.callToActionView = it
                                }
                                else -> {
                                    it.visibility = View.INVISIBLE
                                }
                            }
                        }
                    }
                } catch (ex: Throwable) {
                    MediationManager.reportSspException(
                        ex.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                        // The MediaView is added inside the binder's container and registered. If
                        // the container is null, addView is skipped but the unattached MediaView
                        // is still registered.
                        inflater.findViewById<ViewGroup>(crackleNativeAdViewBinder.mediaContentViewGroupId).also {
                            if (nativeAdSec.mediaContent != null) {
                                mediaView.mediaContent = nativeAdSec.mediaContent
                                it?.addView(mediaView)
                                adView.mediaView = mediaView
                            } else {
                                it.visibility = View.INVISIBLE
                            }
                        }
                    }
                } catch (ex: Throwable) {
                    MediationManager.reportSspException(
                        ex.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                        inflater.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId).also {
                            if (nativeAdSec.body != null) {
                                it.text = nativeAdSec.body
                                adView.bodyView = it
                            } else {
                                it.visibility = View.INVISIBLE
                            }
                        }
                    }
                } catch (ex: Throwable) {
                    MediationManager.reportSspException(
                        ex.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }
                try {
                    if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                        inflater.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId).also {
                            if (nativeAdSec.icon != null) {
                                // Only the icon's drawable is shown. An icon whose drawable is
                                // null leaves the ImageView empty but still registered.
                                it.setImageDrawable(nativeAdSec.icon?.drawable)
                                adView.iconView = it
                            } else {
                                it.visibility = View.INVISIBLE
                            }
                        }
                    }
                } catch (ex: Throwable) {
                    MediationManager.reportSspException(
                        ex.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

                // A do-while(false) with a labelled break acts as an early-exit block. A -1 binder
                // id or a null starRating skips the rating without touching the view.
                ratingBlock@ do {
                    try {
                        if (crackleNativeAdViewBinder.starRatingContentViewGroupId == -1) {
                            break@ratingBlock
                        }
                        if (nativeAdSec.starRating == null) {
                            break@ratingBlock
                        }
                    } catch (ex: Throwable) {
                        MediationManager.reportSspException(
                            ex.stackTraceToString(),
                            "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                        )
                        break@ratingBlock
                    }
                    try {
                        inflater.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId).also { ratingContentViewGroup ->
                            nativeAdSec.starRating?.toFloat().also {
                                // Only ratings above 4 are shown. A rating of 4.0 hides the
                                // container. A rating of 4.5 adds a five-star RatingBar set to 4.5
                                // and registers the container as starRatingView.
                                when {
                                    it == null -> {
                                        ratingContentViewGroup.visibility = View.INVISIBLE
                                    }
                                    it <= 4 -> {
                                        ratingContentViewGroup.visibility = View.INVISIBLE
                                    }
                                    else -> {
                                        ratingContentViewGroup.visibility = View.VISIBLE
                                        RatingBar(context).also { ratingBar ->
                                            ratingBar.numStars = 5
                                            ratingBar.rating = it
                                            ratingContentViewGroup.addView(ratingBar)
                                            adView.starRatingView = ratingContentViewGroup
                                        }
                                    }
                                }
                            }
                        }
                    } catch (ex: Throwable) {
                        // ignore
                    }
                } while (false)

                try {
                    if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                        // One TextView shows either the store or the advertiser. A non-empty store
                        // wins and registers the view as storeView. Otherwise a non-empty
                        // advertiser registers it as advertiserView, and with neither the view is
                        // hidden.
                        inflater.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId).also { advertiserTextView ->
                            if (!nativeAdSec.store.isNullOrEmpty()) {
                                advertiserTextView.text = nativeAdSec.store
                                adView.storeView = advertiserTextView
                            } else if (!nativeAdSec.advertiser.isNullOrEmpty()) {
                                advertiserTextView.text = nativeAdSec.advertiser
                                adView.advertiserView = advertiserTextView
                            } else {
                                advertiserTextView.visibility = View.INVISIBLE
                            }
                        }
                    }
                } catch (ex: Throwable) {
                    MediationManager.reportSspException(
                        ex.stackTraceToString(),
                        "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                    )
                }

                // The ad is registered before the inflated tree is attached. removeAllViews then
                // clears the NativeAdView, so the inflated layout is its only child.
                adView.setNativeAd(nativeAdSec)
                adView.removeAllViews()
                adView.addView(inflater)
                return adView
            } else {
                // A wrapper that does not hold a NativeAd is reported, and the method returns an
                // empty FrameLayout.
                MediationManager.reportSspException(
                    "adNative=$ad",
                    "ssp=s${getName()}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.0"
                )
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
        return FrameLayout(context)
    }

    /**
     * Builds the request for every load in this class. Each part below has its own try block, so a
     * failing part is reported and the request is still built from the rest.
     */
    private fun getAdManagerAdRequest(
        bidFloor: Double,
        extra: Bundle,
        adaptiveType: String = ""
    ): AdManagerAdRequest {
        val adRequestBuilder =
            AdManagerAdRequest.Builder()
        val fp = bidFloor * 100
        try {
            // Floor price in hundredths, rounded up while ignoring floating point noise
            val finalBid = ceil(fp - 0.000000001).toInt()
            // Examples: bidFloor 0.123 gives fp 12.3 and finalBid 13. bidFloor 1.25 gives 125,
            // even if the product lands a hair above 125. A floor of 0 gives 0, and then no fp key
            // is sent.
            if (finalBid != 0) {
                adRequestBuilder.addCustomTargeting("fp", finalBid.toString())
            }
            // Every other extra with a String value becomes custom targeting under its own key,
            // and non-String values read as null and are skipped. request_agent and content_url
            // are kept out because they are applied through their own setters below.
            for (key in extra.keySet()) {
                if (key != "request_agent" && key != "content_url") {
                    val value = extra.getString(key)
                    if (value != null) {
                        adRequestBuilder.addCustomTargeting(key, value)
                    }
                }
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
        try {
            // A non-empty content_url extra goes to setContentUrl. A missing or empty value leaves
            // the content URL unset.
            val contentUrl = extra.getString("content_url")
            if (!contentUrl.isNullOrEmpty()) {
                adRequestBuilder.setContentUrl(contentUrl)
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }

        try {
            // A non-empty request_agent extra goes to setRequestAgent.
            val requestAgent = extra.getString("request_agent")
            if (!requestAgent.isNullOrEmpty()) {
                adRequestBuilder.setRequestAgent(requestAgent)
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }

        try {
            // The value stored under key x, when it is not empty, is sent as the
            // publisher-provided id.
            val publisherProvidedId = extra.getString("x")
            if (!publisherProvidedId.isNullOrEmpty()) {
                adRequestBuilder.setPublisherProvidedId(publisherProvidedId)
            }
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }

        try {
            val extrasBundle = Bundle()
            // npa is added only when gdprConsent is explicitly false, and rdp only when
            // doNotTrackStatus is explicitly true. A null setting leaves the key out.
            if (CrackleSettings.gdprConsent == false) {
                extrasBundle.putString("npa", "1")
            }

            if (CrackleSettings.doNotTrackStatus == true) {
                extrasBundle.putInt("rdp", 1)
            }

            // A non-empty adaptiveType, filled by loadBannerAd and loadUnifiedAd from the primary
            // format's position, is sent as collapsible. The extras bundle is attached for the
            // AdMob adapter even when it is empty.
            if (adaptiveType.isNotEmpty()) {
                extrasBundle.putString("collapsible", adaptiveType)
            }

            adRequestBuilder.addNetworkExtrasBundle(
                AdMobAdapter::class.java,
                extrasBundle
            )
        } catch (ex: Throwable) {
            MediationManager.reportSspException(
                ex.stackTraceToString(),
                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
            )
        }
        return adRequestBuilder.build()
    }

    private fun Context.dpToPx(dp: Float): Int {
        val density = this.resources.displayMetrics.density
        // Rounds to the nearest pixel. At density 2.75, 320 dp gives 880 px, and 50 dp gives 137.5
        // + 0.5 = 138 px.
        return (dp * density + 0.5f).toInt()
    }

    private fun toAdManagerAdSize(crackleAdFormat: AdFormat, context: Context) :
            List<AdSize> {
        // Maps one AdFormat to the sizes a request may accept. The banner and unified loaders
        // flatten these lists across every format they are given.
        return when (crackleAdFormat) {
            is AdFormat.B,
            is AdFormat.U -> listOf(
                AdSize.BANNER,
                AdSize(300, 50)
            )
            is AdFormat.LB,
            is AdFormat.LU -> listOf(
                AdSize.LARGE_BANNER,
                AdSize.BANNER,
                AdSize(300, 50),
                AdSize(300, 100)
            )
            // RB and RU allow MEDIUM_RECTANGLE together with four smaller fallback sizes.
            AdFormat.RB,
            AdFormat.RU -> listOf(
                AdSize.MEDIUM_RECTANGLE,
                AdSize.BANNER,
                AdSize.LARGE_BANNER,
                AdSize(300, 50),
                AdSize(300, 100)
            )
            AdFormat.LeB,
            AdFormat.LeU -> {
                // LeB and LeU allow only LEADERBOARD, with no fallback.
                listOf(AdSize.LEADERBOARD)
            }
            is AdFormat.CB -> listOf(AdSize(crackleAdFormat.w, crackleAdFormat.h))
            is AdFormat.CU -> listOf(
                AdSize(
                    crackleAdFormat.w,
                    crackleAdFormat.h
                )
            )
            is AdFormat.AB -> toAdManagerAdSizeAdaptiveSizes(
                context,
                crackleAdFormat.w,
                crackleAdFormat.t
            )
            is AdFormat.AU -> toAdManagerAdSizeAdaptiveSizes(
                context,
                crackleAdFormat.w,
                crackleAdFormat.t
            )
            else -> listOf(AdSize.BANNER)
        }
    }

    /**
     * Builds the size list for AB and AU from their w and t values.
     */
    private fun toAdManagerAdSizeAdaptiveSizes(
        context: Context,
        w: Int,
        t: String?
    ): List<AdSize> {
        val adSizes: MutableList<AdSize> = arrayListOf()
        // A t equal to "inline" picks the inline adaptive size for width w. Any other value, null
        // included, picks the anchored one.
        if (t == "inline") {
            adSizes.add(
                AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(
                    context,
                    w
                )
            )
        } else {
            adSizes.add(
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    context,
                    w
                )
            )
        }
        // Widths of 320 or more also allow four fixed sizes, plus MEDIUM_RECTANGLE when t is
        // "inline". For example, w 360 inline gives six sizes, and w 300 anchored gives only the
        // adaptive one.
        if (w >= 320) {
            adSizes.addAll(
                listOf(
                    AdSize.BANNER,
                    AdSize.LARGE_BANNER,
                    AdSize(300, 50),
                    AdSize(300, 100)
                )
            )
            if (t == "inline") adSizes.add(AdSize.MEDIUM_RECTANGLE)
        }
        return adSizes
    }

    private fun convertToCrackleNativeAd(
        ad: NativeAd,
        context: Context
    ): CrackleNativeAd {
        // Each call makes a new MediaView bound to the ad's mediaContent. The main image fields
        // come from the first image only and are null when the list is empty. hasVideoContent is
        // null when there is no mediaContent.
        val mediaView = MediaView(context).apply {
            mediaContent = ad.mediaContent
        }
        return CrackleNativeAd(
            ad = ad,
            name = getName(),
            headline = ad.headline,
            body = ad.body,
            callToAction = ad.callToAction,
            starRating = ad.starRating,
            store = ad.store,
            advertiser = ad.advertiser,
            iconUri = ad.icon?.uri,
            iconDrawable = ad.icon?.drawable,
            mainImageUri = ad.images.firstOrNull()?.uri,
            mainImageDrawable = ad.images.firstOrNull()?.drawable,
            media = mediaView,
            hasVideoContent = ad.mediaContent?.hasVideoContent()
        )
    }

    /**
     * Returns a new AdsError with code -1 and message "Internal Error" on each call. Every load
     * and show failure raised directly in this class uses it.
     */
    private fun getInternalErrorMsg(): AdsError {
        return AdsError(
            -1,
            "Internal Error"
        )
    }
}
