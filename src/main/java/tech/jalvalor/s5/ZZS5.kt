package tech.jalvalor.s5

import tech.jalvalor.mintegral.*
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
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

import app.reward.AdConfig
import app.reward.RewardDelegate
import app.reward.RewardListenerProxy
import app.reward.SdkBootstrap

import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.foundation.same.net.Aa
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.nativex.view.BaseMBMediaView
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBConfiguration
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.widget.MBAdChoice

import java.lang.reflect.Field
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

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
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.NativeListener
import tech.jalvalor.core_sdk.CrackleAd

@Keep
class ZZS5 : SSP {

    companion object {
        @Keep
        @JvmStatic
        val instance = ZZS5()

        internal val isInterstitialAdCalled = AtomicBoolean(false)
        internal val isRewardedAdCalled = AtomicBoolean(false)
        internal val isAppOpenAdCalled = AtomicBoolean(false)
    }

    internal fun retryInit(context: Context, appKey: String) {
        val isSspInitialized = AtomicBoolean(false)

        class RetryInitAction : (Int) -> Unit {
            private fun initMBridge(
                adapter: ZZS5,
                context: Context,
                appKey: String,
                isSspInitialized: AtomicBoolean,
                i: Int
            ) {
                val mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()
                adapter.updateGdprConsent(context, mBridgeSDK)
                adapter.updateDoNotTrackStatus(context, mBridgeSDK)

                val map: MutableMap<String, String> = mBridgeSDK.getMBConfigurationMap(appKey, AdConfig.classPath)
                mBridgeSDK.init(map, context, SdkInitStatusListener(isSspInitialized, i, appKey, adapter))
                if (CrackleSettings.isChildUser == true) mBridgeSDK.setCoppaStatus(context, true)
            }

            fun attemptInit(i: Int) {
                try {
                    TaskExecutor.runOnMainThread {
                        initMBridge(this@ZZS5, context, appKey, isSspInitialized, i)
                    }
                } catch (th: Throwable) {
                    MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            }
            override fun invoke(i: Int) = attemptInit(i)
        }

        fun waitInitFinish(): Boolean {
            return isSspInitialized.get()
        }

        TaskExecutor.runRepeatingTaskUntil(0, 10, TimeUnit.SECONDS, 6,
            ::waitInitFinish,
            RetryInitAction(),
            null)
    }

    internal fun dpToPx(context: Context, dp: Float): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    private fun getAdFormatCalled(adFormat: AdFormat): Boolean {
        return when (adFormat) {
            is AdFormat.I -> isInterstitialAdCalled.get()
            is AdFormat.R -> isRewardedAdCalled.get()
            is AdFormat.AO -> isAppOpenAdCalled.get()
            else -> false
        }
    }

    private fun getAndUpdateAdFormatCalled(adFormat: AdFormat): Boolean {
        return when (adFormat) {
            is AdFormat.I -> isInterstitialAdCalled.getAndSet(true)
            is AdFormat.R -> isRewardedAdCalled.getAndSet(true)
            is AdFormat.AO -> isAppOpenAdCalled.getAndSet(true)
            else -> false
        }
    }

    internal fun updateAdFormatCalled(adFormat: AdFormat) {
        when (adFormat) {
            is AdFormat.I -> isInterstitialAdCalled.set(false)
            is AdFormat.R -> isRewardedAdCalled.set(false)
            is AdFormat.AO -> isAppOpenAdCalled.set(false)
            else -> {}
        }
    }

    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        floorPrice: Double,
        addOnAdUnits: Map<AdFormat, String>,
        useBanner: Boolean,
        placement: String,
        crackleInAppListener: InAppBidListener
    ) {
        if (getAdFormatCalled(adFormat) && addOnAdUnits.isEmpty()) {
            crackleInAppListener.onBidFailed(AdsError(-2, "Has no bid"))
            return
        }

        SdkBootstrap.onActivityStarted(context)
        TaskExecutor.runBackgroundTask {
            try {
                // ad unit ids come as two parts joined by "~"
                val unitIds = adUnitId.split("~")
                if (!getAndUpdateAdFormatCalled(adFormat)) {
                    if (unitIds.size == 2) {
                        var bidManager = BidManager(unitIds[0], unitIds[1], floorPrice.toString())

                        if (adFormat is AdFormat.B
                            || adFormat is AdFormat.U
                            || adFormat is AdFormat.LB
                            || adFormat is AdFormat.LU
                            || adFormat == AdFormat.RB
                            || adFormat == AdFormat.RU
                            || adFormat == AdFormat.LeB
                            || adFormat == AdFormat.LeU
                            || adFormat is AdFormat.CB
                            || adFormat is AdFormat.CU
                            || adFormat is AdFormat.AB
                            || adFormat is AdFormat.AU
                        ) {
                            val bannerSize = getMintegralBannerSize(if (useBanner) AdFormat.B() else adFormat)
                            bidManager = BidManager(
                                BannerBidRequestParams(
                                    unitIds[0],
                                    unitIds[1],
                                    floorPrice.toString(),
                                    bannerSize.width,
                                    bannerSize.height))
                        }

                        bidManager.setBidListener(
                            RewardBidListener(
                                this, adFormat, crackleInAppListener,
                                floorPrice, context, placement, adUnitId))
                        bidManager.bid()
                    } else {
                        crackleInAppListener.onBidFailed(AdsError(-1, "Has no bid"))
                        updateAdFormatCalled(adFormat)
                    }
                } else {
                    crackleInAppListener.onBidFailed(AdsError(-1, "Has no bid"))
                }

                for (addOn in addOnAdUnits) {
                    val adFormatAddOn = addOn.key
                    val adUnitAddOn = addOn.value
                    val unitIdsAddOn = adUnitAddOn.split("~")
                    if (!getAndUpdateAdFormatCalled(adFormatAddOn)) {
                        if (unitIdsAddOn.size == 2) {
                            val bidManagerAddOn =
                                BidManager(unitIdsAddOn[0], unitIdsAddOn[1], floorPrice.toString())

                            bidManagerAddOn.setBidListener(
                                MapBidListener(
                                    this, adFormatAddOn, crackleInAppListener,
                                    floorPrice, context, placement, addOn))
                            bidManagerAddOn.bid()
                        } else {
                            crackleInAppListener.onBidFailed(AdsError(-1, "Has no bid"))
                            updateAdFormatCalled(adFormatAddOn)
                        }
                    } else {
                        crackleInAppListener.onBidFailed(AdsError(-1, "Has no bid"))
                    }
                }
            } catch (th: Throwable) {
                MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                crackleInAppListener.onBidFailed(getInternalErrorMsg())
                updateAdFormatCalled(adFormat)
            }

            TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
        }
    }

    override fun init(context: Context, appKey: String, classPath: String, initDelay: Int, crackleId: String, callback: () -> Unit) {
        if (appKey.isNotEmpty()) {
            AdConfig.appKey = appKey

            // classPath is split by $$$: first part is the class path, second the stop delay
            val clientTokenAndStopDelay = classPath.split("\$\$\$")
            AdConfig.classPath = clientTokenAndStopDelay[0]

            try {
                if (clientTokenAndStopDelay.size == 2) {
                    AdConfig.stopDelay = clientTokenAndStopDelay[1].trim().toLong()
                }
            } catch (ignore: Throwable) {}

            AdConfig.initCallbacks.add(callback)

            if (!AdConfig.initStarted.getAndSet(true)) {
                updateUserInfo()
                TaskExecutor.runOnMainThread {
                    TaskExecutor.runRepeatingTaskUntil(0, 1, TimeUnit.SECONDS, initDelay + 1,
                        IsKeyConfiguredLambda.instance,
                        InitLambda(context),
                        {
                            retryInit(context, appKey)
                        })
                }
            }
        }
    }

    private fun getMintegralBannerSize(adFormat: AdFormat): BannerSize {
        return when {
            adFormat is AdFormat.B
                    || adFormat is AdFormat.U
                    || adFormat is AdFormat.AB
                    || adFormat is AdFormat.AU -> BannerSize(4, 320, 50)
            adFormat is AdFormat.LB
                    || adFormat is AdFormat.LU -> BannerSize(1, 320, 90)
            adFormat == AdFormat.RB
                    || adFormat == AdFormat.RU -> BannerSize(2, 300, 250)
            adFormat == AdFormat.LeB
                    || adFormat == AdFormat.LeU -> BannerSize(3, 728, 90)
            adFormat is AdFormat.CB -> BannerSize(5, adFormat.w, adFormat.h)
            adFormat is AdFormat.CU -> BannerSize(5, adFormat.w, adFormat.h)
            else -> BannerSize(4, 320, 50)
        }
    }

    private fun updateGdprConsent(context: Context, mBridgeSDK: MBridgeSDK) {
        try {
            val gdprConsent = CrackleSettings.gdprConsent
            if (gdprConsent != null) {
                mBridgeSDK.setConsentStatus(context, if (gdprConsent) 1 else 0)
            } else {
                mBridgeSDK.setConsentStatus(context)
            }
        } catch (th: Throwable) {
            // do nothing
        }
    }

    private fun updateDoNotTrackStatus(context: Context, mBridgeSDK: MBridgeSDK) {
        try {
            val isPpaEnabled = CrackleSettings.doNotTrackStatus
            if (isPpaEnabled == true) {
                mBridgeSDK.setDoNotTrackStatus(context, true)
            }
        } catch (th: Throwable) {
            // do nothing
        }
    }

    private fun updateMuteState() {
        try {
            CrackleSettings.isVideoMuted?.let { AdConfig.isMuted.set(it) }
        } catch (th: Throwable) {
            // do nothing
        }
    }

    // hands the mediation info to the Mintegral SDK through reflection
    private fun updateMediationInfo() {
        try {
            MediationManager.getMediationData(getName())?.mediationInfo?.let {
                val methodR = Aa::class.java.getDeclaredMethod("b", String::class.java)
                methodR.isAccessible = true
                methodR.invoke(Aa::class.java, it)
            }
        } catch (th: Throwable) {
            // do nothing
        }
    }

    internal fun updateUserInfo() {
        updateMediationInfo()
        updateMuteState()
    }

    private fun loadNativeAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (Double) -> Unit,
        bidPrice: Double,
        adm: Any,
        count: Int,
        placement: String,
        mediation: String
    ) {
        SdkBootstrap.onActivityStarted(context)
        updateUserInfo()
        TaskExecutor.runOnMainThread {
            try {
                val placementKey = Ref.ObjectRef<String>()
                placementKey.element = mediation
                val unitIds = adUnitId.split("~")
                if (unitIds.size == 2 && adm is String) {
                    val properties = MBBidNativeHandler.getNativeProperties(unitIds[0], unitIds[1])
                    val addapterNativeLoadListener = MBBidNativeHandler(properties, context)
                    addapterNativeLoadListener.setAdListener(
                        NativeBidListener(crackleAdViewAdListener, addapterNativeLoadListener, placementKey, bidPrice, context,
                            this, adFormat, count, placement, paidEventCallback, impressionCallback))
                    addapterNativeLoadListener.bidLoad(adm)

                    TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
                    return@runOnMainThread
                } else {
                    MediationManager.reportSspException("adUnitNative=${adUnitId}&d=$adm", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            } catch (th: Throwable) {
                MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
            }
            crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
        }
    }

    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (Double) -> Unit,
        bidPrice: Double,
        adm: Any,
        count: Int,
        placement: String,
        mediation: String
    ) {
        SdkBootstrap.onActivityStarted(context)
        updateUserInfo()
        TaskExecutor.runOnMainThread {
            val placementKey = Ref.ObjectRef<String>()
            placementKey.element = mediation
            val unitIds = adUnitId.split("~")
            if (unitIds.size == 2) {
                if (adm is String) {
                    try {
                        val mBBannerView = MBBannerView(context)
                        val bannerSize = getMintegralBannerSize(adFormat)
                        mBBannerView.setRefreshTime(0)
                        mBBannerView.init(bannerSize, unitIds[0], unitIds[1])
                        val placeholder = BannerLoadListener(mBBannerView, crackleAdViewAdListener, placementKey, context, bidPrice,
                            bannerSize, this, adFormat, count, placement, paidEventCallback, impressionCallback)
                        mBBannerView.setBannerAdListener(placeholder)
                        mBBannerView.loadFromBid(adm)

                        TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
                        return@runOnMainThread
                    } catch (th: Throwable) {
                        MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                } else if (adm is List<*> && adm.size == 2 && adm[0] is String && adm[1] is AdFormat.N) {
                    try {
                        val nativeProperties = MBBidNativeHandler.getNativeProperties(unitIds[0], unitIds[1])
                        val id = adm[0] as String
                        val addapterNativeLoadListener = MBBidNativeHandler(nativeProperties, context)
                        addapterNativeLoadListener.setAdListener(NativeLoadListener(
                            crackleAdViewAdListener, addapterNativeLoadListener, placementKey, context, bidPrice,
                            adFormat, this, count, placement, paidEventCallback, impressionCallback)
                        )

                        addapterNativeLoadListener.bidLoad(id)
                        TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
                        return@runOnMainThread
                    } catch (th: Throwable) {
                        MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                } else {
                    MediationManager.reportSspException("BidTokenNotSupportedInBanner=${adUnitId}&d=$adm", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            } else {
                MediationManager.reportSspException("adUnitBanner=${adUnitId}&d=$adm", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
            }
            crackleAdViewAdListener.onAdFailedToLoad(getInternalErrorMsg())
            TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
        }

    }

    private fun getImageBitmap(imageView: ImageView, url: String) {
        TaskExecutor.runBackgroundTask {
            try {
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                TaskExecutor.runOnMainThread {
                    try {
                        imageView.setImageBitmap(bitmap)
                    } catch (th: Throwable) {
                        MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                }
            } catch (th: Throwable) {
                MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
            }
        }
    }

    @SuppressLint("UseKtx")
    internal fun convertToCrackleNativeAd(campaign: Campaign, mbNativeHandler: MBBidNativeHandler, context: Context) =
        campaign.convertToCrackleNativeAd(mbNativeHandler, context)

    private fun Campaign.convertToCrackleNativeAd(nativeAd: MBBidNativeHandler, context: Context): CrackleNativeAd {
        val mediaView: View? = when {
            // video campaign
            videoLength != 0 -> {
                val mbMediaView = MBMediaView(context)
                mbMediaView.setNativeAd(this)
                mbMediaView
            }
            // otherwise loads image
            imageUrl.isNotEmpty() -> {
                val imageView = ImageView(context)
                getImageBitmap(imageView, imageUrl)
                imageView
            }
            // otherwise loads image drawable
            bigDrawable != null -> {
                val imageView = ImageView(context)
                imageView.setImageDrawable(bigDrawable)
                imageView
            }
            else -> null
        }

        return CrackleNativeAd(
            ad = this,
            name = this@ZZS5.getName(),
            adLoader = nativeAd,
            headline = appName,
            body = appDesc,
            callToAction = adCall,
            starRating = rating,
            advertiser = null,
            store = null,
            iconUri = Uri.parse(iconUrl),
            iconDrawable = iconDrawable,
            mainImageUri = Uri.parse(imageUrl),
            mainImageDrawable = bigDrawable,
            media = mediaView,
            hasVideoContent = videoLength != 0
        )
    }

    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (Double) -> Unit,
        bidPrice: Double,
        adm: Any,
        addOnAdUnits: Map<AdFormat, String>,
        expired: Long,
        extras: Bundle,
        count: Int,
        placement: String
    ) {
        SdkBootstrap.onActivityStarted(context)
        updateUserInfo()
        TaskExecutor.runOnMainThread {
            try {
                val unitIds = adUnitId.split("~")
                if (unitIds.size == 2 && adm is String) {
                    val mBSplashHandler = MBSplashHandler(unitIds[0], unitIds[1])
                    val placeholder = SplashLoadListener(bidPrice, mBSplashHandler, adm, context, this,
                        count, placement, paidEventCallback, crackleAdListener)
                    mBSplashHandler.setSplashLoadListener(placeholder)
                    mBSplashHandler.preLoadByToken(adm)

                    TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
                    return@runOnMainThread
                } else {
                    MediationManager.reportSspException("InvalidAdUnitIdAO=${adUnitId}&d=$adm", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            } catch (th: Throwable) {
                MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
            }
            isAppOpenAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
        }

    }

    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (Double) -> Unit,
        bidPrice: Double,
        adm: Any,
        addOnAdUnits: Map<AdFormat, String>,
        expired: Long,
        extras: Bundle,
        count: Int,
        useBanner: Boolean,
        placement: String,
        mediation: String
    ) {
        loadBannerAd(context, adUnitId, if (useBanner) AdFormat.B() else adFormat[0], crackleAdViewAdListener,
            impressionCallback, paidEventCallback, bidPrice, adm, count, placement, mediation)
    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (Double) -> Unit,
        bidPrice: Double,
        adm: Any,
        expired: Long,
        extras: Bundle,
        count: Int,
        placement: String,
        mediation: String
    ) {
        loadNativeAd(context, adUnitId, AdFormat.N, crackleAdViewAdListener, impressionCallback, paidEventCallback,
            bidPrice, adm, count, placement, mediation)
    }

    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (Double) -> Unit,
        bidPrice: Double,
        adm: Any,
        addOnAdUnits: Map<AdFormat, String>,
        expired: Long,
        extras: Bundle,
        count: Int,
        useBanner: Boolean,
        placement: String,
        nativeAdUnitId: String,
        mediation: String
    ) {
        if (nativeAdUnitId.isNotEmpty()) {
            loadNativeAd(context, nativeAdUnitId, adFormat[0], crackleAdViewAdListener, impressionCallback,
                paidEventCallback, bidPrice, adm, count, placement, mediation)
            return
        }
        loadBannerAd(context, adUnitId, if (useBanner) AdFormat.U() else adFormat[0], crackleAdViewAdListener,
            impressionCallback, paidEventCallback, bidPrice, adm, count, placement, mediation)
    }

    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (Double) -> Unit,
        bidPrice: Double,
        adm: Any,
        addOnAdUnits: Map<AdFormat, String>,
        expired: Long,
        extras: Bundle,
        count: Int,
        placement: String
    ) {
        SdkBootstrap.onActivityStarted(context)
        updateUserInfo()
        TaskExecutor.runOnMainThread {
            val unitIds = adUnitId.split("~")
            if (unitIds.size == 2) {
                if (adm is String) {
                    try {
                        val loadSSAd = MBBidNewInterstitialHandler(context, unitIds[0], unitIds[1])
                        val placeholder = InterstitialAdListener(bidPrice, loadSSAd, context, this,
                            count, placement, paidEventCallback, crackleAdListener)
                        loadSSAd.setInterstitialVideoListener(placeholder)
                        if (AdConfig.isMuted.get()) {
                            loadSSAd.playVideoMute(1)
                        }
                        loadSSAd.loadFromBid(adm)

                        TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
                        return@runOnMainThread
                    } catch (th: Throwable) {
                        isInterstitialAdCalled.set(false)
                        MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                } else if (adm is List<*> && adm.size == 2 && adm[0] is String && adm[1] is AdFormat) {
                    val id = adm[0] as String
                    val adFormat = adm[1] as AdFormat
                    if (adFormat is AdFormat.AO) {
                        try {
                            val mBSplashHandler = MBSplashHandler(unitIds[0], unitIds[1])
                            val addapterSplashLoadListener = SplashLoadListener2(
                                bidPrice, mBSplashHandler, id, context, this, count, placement,
                                paidEventCallback, crackleAdListener)
                            mBSplashHandler.setSplashLoadListener(addapterSplashLoadListener)
                            mBSplashHandler.preLoadByToken(id)

                            TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
                            return@runOnMainThread
                        } catch (th: Throwable) {
                            isAppOpenAdCalled.set(false)
                            MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                        }
                    } else {
                        MediationManager.reportSspException("UnsupportedLoadInInt?${adm[1]}&adUnitAddOn=${adUnitId}&d=$adm", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                } else {
                    MediationManager.reportSspException("UnsupportedBidInInt=${adUnitId}&d=$adm", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            } else {
                MediationManager.reportSspException("InvalidAdUnitIdInt=${adUnitId}&d=$adm", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
            }
            crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
        }

    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (Double) -> Unit,
        bidPrice: Double,
        adm: Any,
        addOnAdUnits: Map<AdFormat, String>,
        expired: Long,
        extras: Bundle,
        count: Int,
        placement: String
    ) {
        SdkBootstrap.onActivityStarted(context)
        updateUserInfo()
        TaskExecutor.runOnMainThread {
            val unitIds = adUnitId.split("~")
            if (unitIds.size == 2) {
                if (adm is String) {
                    try {
                        val handler = MBBidRewardVideoHandler(context, unitIds[0], unitIds[1])
                        val loadRVAd = RewardedLoadListener(handler, crackleAdListener, bidPrice, context, this,
                            count, placement, paidEventCallback)
                        RewardListenerProxy.attachRewardListener(handler, loadRVAd, RewardDelegate(null), handler)
                        if (AdConfig.isMuted.get()) {
                            handler.playVideoMute(1)
                        }
                        handler.loadFromBid(adm)

                        TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
                        return@runOnMainThread
                    } catch (th: Throwable) {
                        isRewardedAdCalled.set(false)
                        MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                } else if (adm is List<*> && adm.size == 2 && adm[0] is String && adm[1] is AdFormat) {
                    val id = adm[0] as String
                    val adFormat = adm[1] as AdFormat
                    if (adFormat is AdFormat.AO) {
                        try {
                            val mBSplashHandler = MBSplashHandler(unitIds[0], unitIds[1])
                            val addapterSplashLoadListener =
                                AppOpenInRewardedLoadListener(
                                    bidPrice, mBSplashHandler, id, context, this, count, placement, paidEventCallback,
                                    crackleAdListener)
                            mBSplashHandler.setSplashLoadListener(addapterSplashLoadListener)
                            mBSplashHandler.preLoadByToken(id)

                            TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
                            return@runOnMainThread
                        } catch (th: Throwable) {
                            isAppOpenAdCalled.set(false)
                            MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                        }
                    } else {
                        MediationManager.reportSspException("UnsupportedLoadInRwd?${adm[1]}&adUnitAddOn=${adUnitId}&d=$adm", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                } else {
                    MediationManager.reportSspException("UnsupportedBidInRwd=${adUnitId}&d=$adm", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            } else {
                MediationManager.reportSspException("InvalidAdUnitIdRwd=${adUnitId}&d=$adm", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
            }
            crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
        }

    }

    override fun loadRewardedInterstitialAd(context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (Double) -> Unit,
        bidPrice: Double,
        adm: Any,
        addOnAdUnits: Map<AdFormat, String>,
        expired: Long,
        extras: Bundle,
        count: Int,
        placement: String
    ) {
        SdkBootstrap.onActivityStarted(context)
        updateUserInfo()
        TaskExecutor.runOnMainThread {
            val unitIds = adUnitId.split("~")
            if (unitIds.size == 2) {
                if (adm is String) {
                    try {
                        val mTRewardVideoHandler = MBBidRewardVideoHandler(context, unitIds[0], unitIds[1])
                        val addapterRewardVideoListener =
                            RewardedBidListener(mTRewardVideoHandler, crackleAdListener, bidPrice, context, this,
                                count, placement, paidEventCallback)
                        RewardListenerProxy.attachRewardListener(mTRewardVideoHandler, addapterRewardVideoListener,
                            RewardDelegate(null), mTRewardVideoHandler)

                        if (AdConfig.isMuted.get()) {
                            mTRewardVideoHandler.playVideoMute(1)
                        }
                        mTRewardVideoHandler.loadFromBid(adm)

                        TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
                        return@runOnMainThread
                    } catch (th: Throwable) {
                        isRewardedAdCalled.set(false)
                        MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                } else if (adm is List<*> && adm.size == 2 && adm[0] is String && adm[1] is AdFormat) {
                    val id = adm[0] as String
                    val adFormat = adm[1] as AdFormat
                    if (adFormat is AdFormat.AO) {
                        try {
                            val mBSplashHandler = MBSplashHandler(unitIds[0], unitIds[1])
                            val addapterSplashLoadListener =
                                SplashBidListener(bidPrice, mBSplashHandler, id, context, this, count, placement,
                                    paidEventCallback, crackleAdListener)
                            mBSplashHandler.setSplashLoadListener(addapterSplashLoadListener)
                            mBSplashHandler.preLoadByToken(id)

                            TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
                            return@runOnMainThread
                        } catch (th: Throwable) {
                            isAppOpenAdCalled.set(false)
                            MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                        }
                    } else {
                        MediationManager.reportSspException("UnsupportedLoadInRwdInt?${adm[1]}&adUnitAddOn=${adUnitId}&d=$adm", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                } else {
                    MediationManager.reportSspException("UnsupportedBidInRwdInt=${adUnitId}&d=$adm", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            } else {
                MediationManager.reportSspException("InvalidAdUnitIdRwdInt=${adUnitId}&d=$adm", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
            }
            crackleAdListener.onAdFailedToLoad(getInternalErrorMsg())
            TaskExecutor.runBackgroundTaskWithDelay({ SdkBootstrap.onActivityStopped(context) }, AdConfig.stopDelay)
        }
    }

    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (Double) -> Unit,
        count: Int
    ) {
        TaskExecutor.runOnMainThread {
            try {
                if (ad is MBBidNewInterstitialHandler) {
                    try {
                        if (ad.isBidReady) {
                            ad.setInterstitialVideoListener(InterstitialListener(impressionCallback, crackleAdListener, ad, this))
                            ad.showFromBid()
                            return@runOnMainThread
                        }
                        isInterstitialAdCalled.set(false)
                        ad.clearVideoCache()
                        MediationManager.reportSspException("IntAdNotReadyInInt?${ad.isBidReady}&ad=${ad}", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    } catch (th: Throwable) {
                        isInterstitialAdCalled.set(false)
                        MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                } else if (ad is List<*>) {
                    try {
                        if (ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                            val handler = ad[0] as MBSplashHandler
                            val id = ad[1] as String
                            if (handler.isReady(id)) {
                                MediationManager.showFullScreenAd(
                                    activity, getName(), null,
                                    SplashLauncher(
                                        handler, id,
                                        impressionCallback, crackleAdListener, this))
                                return@runOnMainThread
                            }
                            isAppOpenAdCalled.set(false)
                            handler.onDestroy()
                            MediationManager.reportSspException("AOAdNotReadyInInt?${handler}&ad=${ad}", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                        } else {
                            MediationManager.reportSspException("UnsupportedShowInInt?$ad", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                        }
                    } catch (th: Throwable) {
                        isAppOpenAdCalled.set(false)
                        MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                } else {
                    MediationManager.reportSspException("UnsupportedShowInInt?$ad", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            } catch (th: Throwable) {
                MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
            }
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (Double) -> Unit,
        count: Int
    ) {
        TaskExecutor.runOnMainThread {
            try {
                if (ad is MBBidRewardVideoHandler) {
                    try {
                        if (ad.isBidReady) {
                            RewardListenerProxy.attachRewardListener(
                                ad,
                                RewardedListener(crackleAdListener, ad, impressionCallback, this),
                                RewardDelegate(crackleUserRewardListener),
                                ad
                            )
                            ad.showFromBid()
                            return@runOnMainThread
                        }
                        isRewardedAdCalled.set(false)
                        ad.clearVideoCache()
                        MediationManager.reportSspException("RwdAdNotReadyInRwd?${ad.isBidReady}&ad=${ad}", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    } catch (th: Throwable) {
                        isRewardedAdCalled.set(false)
                        MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                } else if (ad is List<*>) {
                    try {
                        if (ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                            val handler = ad[0] as MBSplashHandler
                            val id = ad[1] as String
                            if (handler.isReady(id)) {
                                MediationManager.showFullScreenAd(
                                    activity, getName(), null,
                                    ShowSplashLambda(
                                        handler, id, impressionCallback,
                                        crackleAdListener, this@ZZS5, crackleUserRewardListener))
                                return@runOnMainThread
                            }
                            isAppOpenAdCalled.set(false)
                            handler.onDestroy()
                            MediationManager.reportSspException("AOAdNotReadyInRwd?${handler}&ad=${ad}", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                        } else {
                            MediationManager.reportSspException("UnsupportedShowInRwd?$ad", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                        }
                    } catch (th: Throwable) {
                        isAppOpenAdCalled.set(false)
                        MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                } else {
                    MediationManager.reportSspException("UnsupportedShowInRwd?$ad", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            } catch (th: Throwable) {
                MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
            }
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (Double) -> Unit,
        count: Int
    ) {
        TaskExecutor.runOnMainThread {
            try {
                if (ad is MBBidRewardVideoHandler) {
                    try {
                        if (ad.isBidReady) {
                            RewardListenerProxy.attachRewardListener(
                                ad,
                                RewardVideoAdListener(crackleAdListener, ad, impressionCallback, this),
                                RewardDelegate(crackleUserRewardListener),
                                ad
                            )
                            ad.showFromBid()
                            return@runOnMainThread
                        }
                        isRewardedAdCalled.set(false)
                        ad.clearVideoCache()
                        MediationManager.reportSspException("RwdAdNotReadyInRwdInt?${ad.isBidReady}&ad=${ad}", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    } catch (th: Throwable) {
                        isRewardedAdCalled.set(false)
                        MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                } else if (ad is List<*>) {
                    try {
                        if (ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                            val handler = ad[0] as MBSplashHandler
                            val id = ad[1] as String
                            if (handler.isReady(id)) {
                                MediationManager.showFullScreenAd(
                                    activity, getName(), null,
                                    AppOpenShowLambda(
                                        handler, id, impressionCallback,
                                        crackleAdListener, this@ZZS5, crackleUserRewardListener))
                                return@runOnMainThread
                            }
                            isAppOpenAdCalled.set(false)
                            handler.onDestroy()
                            MediationManager.reportSspException("AOAdNotReadyInRwdInt?${handler}&ad=${ad}", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                        } else {
                            MediationManager.reportSspException("UnsupportedShowInRwdInt?$ad", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                        }
                    } catch (th: Throwable) {
                        isAppOpenAdCalled.set(false)
                        MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                    }
                } else {
                    MediationManager.reportSspException("UnsupportedShowInRwdInt?$ad", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            } catch (th: Throwable) {
                MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
            }
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: () -> Unit,
        paidEventCallback: (Double) -> Unit,
        count: Int
    ) {
        TaskExecutor.runOnMainThread {
            try {
                if (ad is List<*> && ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                    val mBSplashHandler = ad[0] as MBSplashHandler
                    val id = ad[1] as String
                    if (mBSplashHandler.isReady(id)) {
                        val relativeLayout = RelativeLayout(activity.applicationContext)
                        val viewGroup = (activity.window.decorView.findViewById<View>(android.R.id.content) as ViewGroup)
                        viewGroup.addView(relativeLayout)
                        mBSplashHandler.setSplashShowListener(
                            SplashShowListener(
                                impressionCallback, crackleAdListener, relativeLayout, mBSplashHandler, this))
                        mBSplashHandler.show(relativeLayout, id)
                        return@runOnMainThread
                    }
                    mBSplashHandler.onDestroy()
                    MediationManager.reportSspException("AOAdNotReadyInAO?${mBSplashHandler}&ad=${ad}", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                } else {
                    MediationManager.reportSspException("ErrorShowInAO?$ad", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            } catch (th: Throwable) {
                MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
            }

            isAppOpenAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(getInternalErrorMsg())
        }
    }

    override fun showNativeAd(context: Context, ad: CrackleNativeAd, crackleNativeAdViewBinder: CrackleNativeAdViewBinder): ViewGroup {
        try {
            val unifiedNativeAd = ad.ad
            val bidNative = ad.adLoader as MBBidNativeHandler
            if (unifiedNativeAd !is Campaign) return FrameLayout(context)

            val myFrameLayout = FrameLayout(context)
            myFrameLayout.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)

            val inflate = LayoutInflater.from(context).inflate(
                crackleNativeAdViewBinder.layoutResourceId, null)

            val myAdChoiceView = MBAdChoice(context)
            myAdChoiceView.setCampaign(unifiedNativeAd)
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.TOP or Gravity.END
            myAdChoiceView.layoutParams = layoutParams

            if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                try {
                    val findViewById2 = inflate.findViewById<View>(crackleNativeAdViewBinder.mediaContentViewGroupId) as FrameLayout?
                    if (unifiedNativeAd.videoLength != 0) {
                        val mbMediaView = MBMediaView(context) as BaseMBMediaView
                        mbMediaView.setNativeAd(unifiedNativeAd)
                        findViewById2?.removeAllViews()
                        findViewById2?.addView(mbMediaView)
                    } else if (unifiedNativeAd.imageUrl.isNotEmpty()) {
                        val imageView = ImageView(context)
                        getImageBitmap(imageView, unifiedNativeAd.imageUrl)
                        findViewById2!!.removeAllViews()
                        findViewById2.addView(imageView)
                    } else if (unifiedNativeAd.bigDrawable != null) {
                        val imageView = ImageView(context)
                        imageView.setImageDrawable(unifiedNativeAd.bigDrawable)
                        findViewById2!!.removeAllViews()
                        findViewById2.addView(imageView)
                    }
                    bidNative.registerView(findViewById2, unifiedNativeAd)
                } catch (th: Throwable) {
                    MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            }

            if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                try {
                    val imageView2 = inflate.findViewById<View>(crackleNativeAdViewBinder.iconImageViewId) as ImageView
                    if (unifiedNativeAd.iconUrl.isNotEmpty()) {
                        getImageBitmap(imageView2, unifiedNativeAd.iconUrl)
                        bidNative.registerView(myFrameLayout, unifiedNativeAd)
                    } else if (unifiedNativeAd.iconDrawable != null) {
                        imageView2.setImageDrawable(unifiedNativeAd.iconDrawable)
                        bidNative.registerView(myFrameLayout, unifiedNativeAd)
                    } else {
                        imageView2.visibility = View.GONE
                    }
                } catch (th: Throwable) {
                    MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            }

            if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1) {
                try {
                    val findViewById3 = inflate.findViewById<View>(
                        crackleNativeAdViewBinder.starRatingContentViewGroupId) as ViewGroup
                    val rating = unifiedNativeAd.rating.toFloat()
                    if (3.0f <= rating && rating <= 5.0f) {
                        val ratingBar =
                            RatingBar(context, null, android.R.attr.ratingBarStyleSmall)
                        ratingBar.numStars = 5
                        ratingBar.rating = unifiedNativeAd.rating.toFloat()
                        findViewById3.removeAllViews()
                        findViewById3.addView(ratingBar)
                        bidNative.registerView(findViewById3, unifiedNativeAd)
                    } else {
                        findViewById3.visibility = View.INVISIBLE
                    }
                } catch (th: Throwable) {
                    MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            }

            if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                try {
                    val findViewById4 = inflate.findViewById<View>(
                        crackleNativeAdViewBinder.headlineTextViewId) as TextView
                    if (unifiedNativeAd.appName.isEmpty()) {
                        findViewById4.visibility = View.INVISIBLE
                    } else {
                        findViewById4.text = unifiedNativeAd.appName
                        bidNative.registerView(findViewById4, unifiedNativeAd)
                    }
                } catch (th: Throwable) {
                    MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            }

            if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                try {
                    val findViewById5 = inflate.findViewById<View>(
                        crackleNativeAdViewBinder.bodyTextViewId) as TextView
                    if (unifiedNativeAd.appDesc.isEmpty()) {
                        findViewById5.visibility = View.INVISIBLE
                    } else {
                        findViewById5.text = unifiedNativeAd.appDesc
                        bidNative.registerView(findViewById5, unifiedNativeAd)
                    }
                } catch (th: Throwable) {
                    MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            }

            if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                try {
                    val findViewById6 =
                        inflate.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                    if (findViewById6 !is TextView && !unifiedNativeAd.adCall.isNullOrEmpty()) {
                        bidNative.registerView(findViewById6, unifiedNativeAd)
                    } else if (findViewById6 is TextView && !unifiedNativeAd.adCall.isNullOrEmpty()) {
                        findViewById6.text = unifiedNativeAd.adCall
                        bidNative.registerView(findViewById6, unifiedNativeAd)
                    } else {
                        findViewById6.visibility = View.INVISIBLE
                    }
                } catch (th: Throwable) {
                    MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            }
            if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                try {
                    (inflate.findViewById<View>(
                        crackleNativeAdViewBinder.advertiserTextViewId) as TextView).visibility = View.INVISIBLE
                } catch (th: Throwable) {
                    MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            }

            myFrameLayout.removeAllViews()
            myFrameLayout.addView(inflate)
            myFrameLayout.addView(myAdChoiceView)
            myAdChoiceView.bringToFront()
            return myFrameLayout
        } catch (th: Throwable) {
            MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
        }

        return FrameLayout(context)
    }

    override fun destroyInterstitialAd(ad: Any) {
        try {
            if (ad is MBBidNewInterstitialHandler) {
                isInterstitialAdCalled.set(false)
                ad.clearVideoCache()
            } else if (ad is List<*> && ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                isAppOpenAdCalled.set(false)
                (ad[0] as MBSplashHandler).onDestroy()
            }
        } catch (th: Throwable) {
            MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
        }
    }

    override fun destroyRewardedAd(ad: Any) {
        try {
            if (ad is MBBidRewardVideoHandler) {
                isRewardedAdCalled.set(false)
                ad.clearVideoCache()
            } else if (ad is List<*> && ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                isAppOpenAdCalled.set(false)
                (ad[0] as MBSplashHandler).onDestroy()
            }
        } catch (th: Throwable) {
            MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
        }
    }

    override fun destroyRewardedInterstitialAd(ad: Any) {
        try {
            if (ad is MBBidRewardVideoHandler) {
                isRewardedAdCalled.set(false)
                ad.clearVideoCache()
            } else if (ad is List<*> && ad.size == 2 && ad[0] is MBSplashHandler && ad[1] is String) {
                isAppOpenAdCalled.set(false)
                (ad[0] as MBSplashHandler).onDestroy()
            }
        } catch (th: Throwable) {
            MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
        }
    }

    override fun destroyAppOpenAd(ad: Any) {
        try {
            if (ad is MBSplashHandler) {
                isAppOpenAdCalled.set(false)
                ad.onDestroy()
            }
        } catch (th: Throwable) {
            MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
        }
    }

    override fun destroyBannerAd(any: Any) {
        TaskExecutor.runOnMainThread {
            try {
                if (any is ViewGroup) {
                    val childAt = any.getChildAt(0)
                    if (childAt is MBBannerView) {
                        childAt.release()
                    }
                    if (any is MBBannerView) {
                        any.release()
                    }
                } else if (any is MBBidNativeHandler) {
                    any.bidRelease()
                } else {
                    MediationManager.reportSspException("anyDestroyBanner=$any", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
                }
            } catch (th: Throwable) {
                MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
            }
        }
    }

    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            val loader = ad.adLoader
            if (loader is MBBidNativeHandler) {
                val bidNativeHandler = loader as MBBidNativeHandler
                bidNativeHandler.bidRelease()
            } else {
                MediationManager.reportSspException("adDestroyNative=$ad", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
            }
        } catch (th: Throwable) {
            MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
        }
    }

    internal fun getInternalErrorMsg(): AdsError {
        return AdsError(-1, "Internal Error")
    }

    override fun canPassKeyValueInReporting(): Int = 0

    override fun canSetFloorPriceProgrammatically(): Boolean = true

    override fun isBidSupported(): Boolean = true

    override fun getAdapterVersion(): String = "1.2.4.0"

    override fun getName(): String = "5"

    override fun getSdkVersion(): String {
            try {
                val field: Field = MBConfiguration::class.java.getDeclaredField("SDK_VERSION")
                field.isAccessible = true
                return field.get(null) as String
            } catch (th: Throwable) {
                return "MAL_17.0.91"
            }
        }

    override fun isInitRequired(): Boolean = true

    override fun isAdAttributionEnabled(): Boolean = true

    override fun isCompatibleWithPublisher(): Boolean = true

    override fun isCachingSupported(): Boolean = true

    override fun isNativeAdSupported(): Boolean = true

    override fun isInterstitialSupported(): Boolean = !isInterstitialAdCalled.get() || !isAppOpenAdCalled.get()

    override fun isRewardedSupported(): Boolean = !isRewardedAdCalled.get() || !isAppOpenAdCalled.get()

    override fun isRewardedInterstitialSupported(): Boolean = !isRewardedAdCalled.get() || !isAppOpenAdCalled.get()

    override fun isAppOpenSupported(): Boolean = !isAppOpenAdCalled.get()

    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        return (adFormat is AdFormat.B
                || adFormat is AdFormat.LB
                || adFormat is AdFormat.RB
                || adFormat is AdFormat.LeB
                || adFormat is AdFormat.AB
                || adFormat is AdFormat.I
                || adFormat is AdFormat.R
                || adFormat is AdFormat.RI)
    }

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean = true

    override fun registerWebView(webView: WebView) {

    }

    override fun setAppVolume(context: Context, volume: Double) {
        if (volume.toFloat() == 0.0f) {
            try {
                AdConfig.isMuted.set(true)
            } catch (th: Throwable) {
                // do nothing
            }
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
        try {
            val unifiedNativeAd = ad.ad
            val bidNativeAd = ad.adLoader
            if (unifiedNativeAd is Campaign && bidNativeAd is MBBidNativeHandler) {
                bidNativeAd.registerView(container, clickableViews, unifiedNativeAd)
            } else {
                MediationManager.reportSspException("adMaxNative=${ad}", "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
            }
        } catch (th: Throwable) {
            MediationManager.reportSspException(th.stackTraceToString(), "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0")
        }
        return FrameLayout(context)
    }

    /**
     * Passes a rewarded load result to the caller's listener and registers the bid handler with
     * MediationManager.
     */
    class RewardedLoadListener(
        private val bidRewardVideoHandler: MBBidRewardVideoHandler,
        private val crackleAdListener: CrackleAdListener,
        private val price: Double,
        private val context: Context,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val unitId: String,
        private val callback: (Double) -> Unit
    ) : CrackleAdListener {

        override fun onAdClicked() { }

        override fun onAdDismissed() { }

        override fun onAdDisplayed() { }

        override fun onAdFailedToLoad(adsError: AdsError) {
            // The shared flag is reset before the caller is told, so the caller's failure handling
            // can start a new rewarded load.
            isRewardedAdCalled.set(false)
            bidRewardVideoHandler.clearVideoCache()
            crackleAdListener.onAdFailedToLoad(adsError)
        }

        override fun onAdFailedToShow(adsError: AdsError) { }

        /**
         * adPrice is ignored. The price given at construction is used for the CrackleAd and for
         * both callbacks.
         */
        override fun onAdLoaded(adPrice: Double) {
            val ad = CrackleAd(price, 0, 0)

            // While the bid is not yet ready, registration is deferred until isBidReady turns
            // true. Otherwise the handler is added at once.
            if (MediationManager.isSdkEnabled &&
                !bidRewardVideoHandler.isBidReady) {
                // A timeout of zero or below falls back to 55.
                val removeTimeout = if (timeout > 0) timeout else 55
                val query = "ssp=s${adapter.getName()}&core=1.2.4&sv=${adapter.getSdkVersion()}&av=1.2.4.0"

                // Wait until the handler reports the bid as ready before registering the ad
                MediationManager.waitUntilAdReady(
                    query, removeTimeout,
                    { bidRewardVideoHandler.isBidReady },
                    { remainingTimeout: Int ->
                        callback.invoke(price / 1000.0)
                        // In this branch the price callback runs before registration. The stored
                        // lifetime is what remains of removeTimeout, not the full value.
                        MediationManager.addLoadedAd(
                            context.applicationContext, adapter.getName(),
                            AdFormat.R, bidRewardVideoHandler, remainingTimeout,
                            unitId, ad, ""
                        )
                    },
                    {
                        crackleAdListener.onAdFailedToLoad(adapter.getInternalErrorMsg())
                    },
                    {
                        crackleAdListener.onAdLoaded(price)
                    }, {
                        // This drops the cached video and frees the shared flag, so the next
                        // rewarded load is not blocked.
                        isRewardedAdCalled.set(false)
                        bidRewardVideoHandler.clearVideoCache()
                    })
            } else {
                MediationManager.addLoadedAd(
                    context.applicationContext, adapter.getName(),
                    AdFormat.R, bidRewardVideoHandler,
                    if (timeout > 0) timeout else 55,
                    unitId, ad, "")

                // Here the callback gets the price divided by 1000, so 2.5 becomes 0.0025. The
                // listener still gets the undivided price.
                callback.invoke(price / 1000.0)
                crackleAdListener.onAdLoaded(price)
            }
        }

    }

    class SplashLoadListener2(
        private val delayPaidEvent: Double,
        private val splashHandler: MBSplashHandler,
        private val unitId: String,
        private val context: Context,
        private val adapter: ZZS5,
        private val timeout: Int,
        private val placementID: String,
        private val callback: (Double) -> Unit,
        private val crackleAdListener: CrackleAdListener
    ) : MBSplashLoadListener {

        override fun onLoadFailed(
            ids: MBridgeIds, message: String?, code: Int
        ) {
            // The flag is freed and the handler destroyed before the listener hears of the
            // failure.
            isAppOpenAdCalled.set(false)
            splashHandler.onDestroy()
            crackleAdListener.onAdFailedToLoad(AdsError(code, message.orEmpty()))
        }

        override fun isSupportZoomOut(ids: MBridgeIds, isSupport: Boolean) { }

        override fun onLoadSuccessed(placementInfo: MBridgeIds, reqType: Int) {
            val ad = CrackleAd(delayPaidEvent, 0, 0)

            if (MediationManager.isSdkEnabled && !splashHandler.isReady(unitId)) {
                val removeTimeout = if (timeout > 0) timeout else 55
                val query = "ssp=s${adapter.getName()}&core=1.2.4&sv=${adapter.getSdkVersion()}&av=1.2.4.0"

                MediationManager.waitUntilAdReady(
                    query, removeTimeout,
                    { splashHandler.isReady(unitId) },
                    { remainingTimeout: Int ->
                        callback.invoke(delayPaidEvent / 1000.0)
                        MediationManager.addLoadedAd(
                            context.applicationContext, adapter.getName(),
                            AdFormat.I, listOf(splashHandler, unitId), remainingTimeout,
                            placementID, ad, ""
                        )
                    },
                    {
                        crackleAdListener.onAdFailedToLoad(adapter.getInternalErrorMsg())
                    },
                    {
                        crackleAdListener.onAdLoaded(delayPaidEvent)
                    }, {
                        // This frees the shared app-open flag and destroys the splash handler.
                        isAppOpenAdCalled.set(false)
                        splashHandler.onDestroy()
                    })
            } else {
                MediationManager.addLoadedAd(
                    context.applicationContext, adapter.getName(),
                    AdFormat.I, listOf(splashHandler, unitId),
                    if (timeout > 0) timeout else 55,
                    placementID, ad, ""
                )

                callback.invoke(delayPaidEvent / 1000.0)
                crackleAdListener.onAdLoaded(delayPaidEvent)
            }
        }

    }

    class NativeBidListener(
        private val crackleAdViewAdListener: CrackleAdViewAdListener,
        private val bidNativeHandler: MBBidNativeHandler,
        private val adId: Ref.ObjectRef<String>,
        private val delayPaidEvent: Double, private val context: Context,
        private val adapter: ZZS5, private val adFormat: AdFormat,
        private val timeout: Int, private val panelId: String,
        private val callback: (Double) -> Unit, private val onImpression: () -> Unit
    ) : NativeListener.NativeAdListener {

        override fun onAdLoaded(list: MutableList<Campaign>?, template: Int) {
            // A null or empty list counts as a failure: the bid is released, and the raw list and
            // template are reported.
            if (list != null && !list.isEmpty()) {
                // Make the ad id unique for this load
                adId.element = adId.element + "_" + System.currentTimeMillis()
                val ad = CrackleAd(delayPaidEvent, 0, 0)
                MediationManager.addLoadedAd(
                    context.applicationContext, adapter.getName(),
                    adFormat, adapter.convertToCrackleNativeAd(list[0], bidNativeHandler, context),
                    if (timeout <= 0) 55 else timeout,
                    panelId, ad, adId.element
                )

                callback.invoke(delayPaidEvent / 1000.0)
                crackleAdViewAdListener.onAdLoaded(delayPaidEvent)
                return
            }

            bidNativeHandler.bidRelease()
            crackleAdViewAdListener.onAdFailedToLoad(adapter.getInternalErrorMsg())
            MediationManager.reportSspException(
                "native?p0=$list&p1=$template",
                "ssp=s${adapter.getName()}&core=1.2.4&sv=${adapter.getSdkVersion()}&av=1.2.4.0"
            )
        }

        override fun onAdLoadError(error: String?) {
            bidNativeHandler.bidRelease()
            crackleAdViewAdListener.onAdFailedToLoad(AdsError(0, error.orEmpty()))
        }

        override fun onAdClick(campaign: Campaign?) {
            crackleAdViewAdListener.onAdClicked()
        }

        override fun onAdFramesLoaded(frames: MutableList<Frame>?) { }

        override fun onLoggingImpression(loggingId: Int) {
            // This tracks the suffixed id set in onAdLoaded. It would carry the bare id if no
            // successful load had run first.
            MediationManager.removeAdsForNetwork(adId.element)
            onImpression.invoke()
        }

    }

}
