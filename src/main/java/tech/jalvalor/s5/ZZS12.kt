/*
 * Connects the Mintegral ad SDK to the mediation layer's SSP interface. Each load method splits a
 * "~"-joined ad unit id into two ids, builds the matching Mintegral handler on the main thread,
 * attaches a listener and starts the load; the show and destroy methods later act on the handler
 * object the mediation layer hands back. Interstitial, rewarded and app-open loads share three
 * process-wide flags in the companion, so only one handler of each kind is in play; the flags are
 * set when a load starts and cleared on the failure, not-ready and destroy paths shown here. When
 * a load carries add-on unit ids, all of them share an AtomicInteger countdown and an
 * AtomicBoolean, so the countdown path reports failure once, and only when every unit has given up
 * and none has loaded. Load methods call SdkBootstrap.onActivityStarted first and schedule
 * onActivityStopped after AdConfig.AD_CLOSE_DELAY, and every caught error is reported through
 * ReportSender or MediationManager.reportSspException.
 */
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
import app.reward.ReportSender
import app.reward.RewardDelegate
import app.reward.RewardListenerProxy
import app.reward.SdkBootstrap

import com.mbridge.msdk.nativex.view.BaseMBMediaView
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBConfiguration
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.widget.MBAdChoice

import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import callbacks.ImpressionCallback as a_2
import callbacks.PaidEventCallback as l_2

import tech.jalvalor.core_sdk.AdsError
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
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import app.reward.DelayHelper
import kotlinx.coroutines.runBlocking
import tech.jalvalor.core_sdk.CrackleAd

@Keep
class ZZS12 : SSP {

    companion object {
        /**
         * Single eagerly created instance that getInstance returns; the flags beside it are per
         * process, not per instance.
         */
        private val instance: ZZS12 = ZZS12()
        /**
         * Claimed with getAndSet(true) when an MBNewInterstitialHandler load starts; released when
         * that load throws, when the handler is not ready at show time, when show throws, and in
         * destroyInterstitialAd. While it and the app-open flag are both set, an interstitial load
         * without add-ons fails at once.
         */
        internal val isInterstitialAdCalled = AtomicBoolean(false)
        /**
         * Shared by rewarded and rewarded-interstitial loads, since both build an
         * MBRewardVideoHandler, so a held rewarded claim also blocks a rewarded-interstitial
         * handler and the other way round.
         */
        internal val isRewardedAdCalled = AtomicBoolean(false)
        /**
         * Claimed by loadAppOpenAd and by the app-open add-on inside interstitial, rewarded and
         * rewarded-interstitial loads, so at most one MBSplashHandler load is started through
         * these paths at a time.
         */
        internal val isAppOpenAdCalled = AtomicBoolean(false)

        @Keep
        @JvmStatic
        fun getInstance(): ZZS12 {
            return instance
        }
    }

    override fun getName(): String {
        // This name goes into every report string, into showFullScreenAd, and into the name of
        // each CrackleNativeAd built by convertToCrackleNativeAd.
        return "12"
    }

    override fun getSdkVersion(): String {
        return try {
            // Reads the static SDK_VERSION field by reflection; field[null] works because a static
            // field needs no receiver. A missing field, a failed access or a non-String value all
            // throw and fall back to the fixed string below.
            val field = MBConfiguration::class.java.getDeclaredField("SDK_VERSION")
            field.isAccessible = true
            field[null] as String
        } catch (t: Throwable) {
            "MAL_17.0.91"
        }
    }

    override fun getAdapterVersion(): String {
        return "1.2.4.0"
    }

    override fun canSetFloorPriceProgrammatically(): Boolean {
        return false
    }

    override fun canPassKeyValueInReporting(): Int {
        return 0
    }

    override fun isInitRequired(): Boolean {
        return true
    }

    /**
     * Holds no init state of its own: all setup, including the init callback, is handed to
     * ZZS5.instance.
     */
    override fun init(
        context: Context,
        appKey: String,
        classPath: String,
        initDelay: Int,
        crackleId: String,
        initCallback: a_2
    ) {
        ZZS5.instance.init(
            context,
            appKey,
            classPath,
            initDelay,
            crackleId,
            initCallback
        )
    }

    override fun isCompatibleWithPublisher(): Boolean {
        return true
    }

    override fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: a_2,
        paidEventCallback: l_2,
        priceInDollars: Double,
        ssp: Any,
        unifiedId: Map<AdFormat, String>,
        timeoutInSeconds: Long,
        extra: Bundle,
        ourDataRecord: Int,
        isRtb: Boolean,
        bidResponse: String,
        crackleBidId: String,
    ) {
        // RTB requests always load as AdFormat.B() whatever the list holds; non-RTB requests use
        // the first entry, so an empty list throws before any loading starts. The ssp,
        // timeoutInSeconds and extra arguments are not passed on.
        loadBannerAd(
            context,
            adUnitId,
            if (isRtb) AdFormat.B() else adFormat[0],
            crackleAdViewAdListener,
            impressionCallback,
            paidEventCallback,
            priceInDollars,
            unifiedId,
            ourDataRecord,
            bidResponse,
            crackleBidId
        )
    }

    override fun loadInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: a_2,
        paidEventCallback: l_2,
        priceInDollars: Double,
        ssp: Any,
        unifiedId: Map<AdFormat, String>,
        timeoutInSeconds: Long,
        extra: Bundle,
        ourDataRecord: Int,
        bidResponse: String,
    ) {
        // Fails at once only when both the interstitial and the app-open claims are held and there
        // are no add-ons; if either claim is free, or an add-on is present, the load goes ahead
        // and lets the countdown decide.
        if(isInterstitialAdCalled.get() && unifiedId.isEmpty() && isAppOpenAdCalled.get()) {
            return crackleAdListener.onAdFailedToLoad(internalErrorMsg)
        }
        val isAdLoaded = AtomicBoolean(false)
        // One slot for the main unit plus one per add-on entry. Example: one AO add-on gives 2; an
        // invalid main id takes it to 1; a failed splash load takes it to 0, and the failure is
        // reported only if isAdLoaded is still false.
        val availableAdUnitIds = AtomicInteger(unifiedId.size + 1)
        // Paired with the delayed onActivityStopped scheduled at the end of the main-thread block
        // below.
        SdkBootstrap.onActivityStarted(context)
        ZZS5.instance.updateUserInfo()
        // Handlers are built on the main thread; this method returns before any of that runs, and
        // the outcome reaches the caller only through the listeners.
        TaskExecutor.runOnMainThread {
            // A valid id has exactly two parts. No "~" gives one part and "a~b~c" gives three, and
            // both take the else branch, which counts the unit as failed.
            val adUnitIdSplit = adUnitId.split("~")
            when {
                // getAndSet both checks and claims in one step; if another interstitial already
                // holds the claim, no handler is built and this unit is counted as failed.
                adUnitIdSplit.size == 2 && !isInterstitialAdCalled.getAndSet(true) -> {
                    try {
                        MBNewInterstitialHandler(
                            context,
                            adUnitIdSplit[0],
                            adUnitIdSplit[1]
                        ).also { mbNewInterstitialHandler ->
                            mbNewInterstitialHandler.setInterstitialVideoListener(
                                InterstitialVideoListener(
                                    priceInDollars,
                                    mbNewInterstitialHandler,
                                    context,
                                    this,
                                    ourDataRecord,
                                    bidResponse,
                                    paidEventCallback,
                                    isAdLoaded,
                                    crackleAdListener,
                                    availableAdUnitIds
                                )
                            )
                            // Mute is applied before load(); AdConfig.isMuted is only ever turned
                            // on by setAppVolume in this class.
                            if (AdConfig.isMuted.get()) {
                                mbNewInterstitialHandler.playVideoMute(1)
                            }
                            mbNewInterstitialHandler.load()
                        }
                    } catch (t: Throwable) {
                        // Gives the claim back so a later interstitial load can try again, then
                        // counts this unit against the countdown.
                        isInterstitialAdCalled.set(false)
                        if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                        ReportSender.send(
                            this,
                            ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                            "&av=1.2.4.0",
                            MediationManager,
                            t.stackTraceToString()
                        )
                    }
                }
                else -> {
                    // Reached for a malformed id or a claim already held; nothing is reported
                    // beyond the countdown.
                    if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                        crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                }
            }
            // Each add-on uses up one countdown slot whichever branch it takes, so the counter
            // started at unifiedId.size + 1 can reach zero.
            unifiedId.forEach { (addOnAdFormat, adUnitIdAddOn) ->
                val adUnitIdAddOnSplit = adUnitIdAddOn.split("~")
                // Only app-open add-ons are loaded alongside an interstitial; any other format is
                // counted as failed and reported as unsupported.
                when(addOnAdFormat) {
                    is AdFormat.AO -> {
                        when {
                            // The add-on splash takes the same app-open claim as loadAppOpenAd, so
                            // it is skipped and counted as failed while another splash holds it.
                            adUnitIdAddOnSplit.size == 2 && !isAppOpenAdCalled.getAndSet(true) -> {
                                try {
                                    val mbSplashHandler =
                                        MBSplashHandler(
                                            adUnitIdAddOnSplit[0],
                                            adUnitIdAddOnSplit[1]
                                        )
                                    mbSplashHandler.setSplashLoadListener(
                                        SplashListener(
                                            priceInDollars,
                                            mbSplashHandler,
                                            context,
                                            this,
                                            ourDataRecord,
                                            bidResponse,
                                            paidEventCallback,
                                            isAdLoaded,
                                            crackleAdListener,
                                            availableAdUnitIds
                                        )
                                    )
                                    // preLoad only starts fetching the splash; SplashListener
                                    // receives the result together with the shared counter and
                                    // loaded flag.
                                    mbSplashHandler.preLoad()
                                } catch (t: Throwable) {
                                    isAppOpenAdCalled.set(false)
                                    if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                        crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                    }
                                    ReportSender.send(
                                        this,
                                        ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                                        "&av=1.2.4.0",
                                        MediationManager,
                                        t.stackTraceToString()
                                    )
                                }
                            }
                            else -> {
                                if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }
                    }
                    else -> {
                        if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                        ReportSender.send(
                            this,
                            ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                            "&av=1.2.4.0",
                            MediationManager,
                            "UnsupportedLoadInInt?$addOnAdFormat&adUnitAddOn=$adUnitIdAddOnSplit"
                        )
                    }
                }
            }
            // Scheduled inside the main-thread block, so the delay starts after every handler for
            // this request has been created.
            TaskExecutor.runBackgroundTaskWithDelay({
                SdkBootstrap.onActivityStopped(context)
            }, AdConfig.AD_CLOSE_DELAY)
        }
    }

    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: a_2,
        paidEventCallback: l_2,
        priceInDollars: Double,
        ssp: Any,
        unifiedId: Map<AdFormat, String>,
        timeoutInSeconds: Long,
        extra: Bundle,
        ourDataRecord: Int,
        bidResponse: String,
    ) {
        // Same early-failure rule as interstitial loads, but on the rewarded claim, which
        // loadRewardedInterstitialAd uses as well.
        if(isRewardedAdCalled.get() && unifiedId.isEmpty() && isAppOpenAdCalled.get()) {
            return crackleAdListener.onAdFailedToLoad(internalErrorMsg)
        }
        val isAdLoaded = AtomicBoolean(false)
        // Countdown of units still pending: the main rewarded unit plus one per add-on, shared
        // with every listener built below.
        val availableAdUnitIds = AtomicInteger(unifiedId.size + 1)
        SdkBootstrap.onActivityStarted(context)
        ZZS5.instance.updateUserInfo()
        TaskExecutor.runOnMainThread {
            val adUnitIdSplit = adUnitId.split("~")
            when {
                // Claims the rewarded flag; a held claim sends this unit to the else branch, where
                // it only counts against the countdown.
                adUnitIdSplit.size == 2 && !isRewardedAdCalled.getAndSet(true) -> {
                    try {
                        MBRewardVideoHandler(
                            context,
                            adUnitIdSplit[0],
                            adUnitIdSplit[1]
                        ).also { mbRewardVideoHandler ->
                            RewardListenerProxy.attachRewardListener(
                                mbRewardVideoHandler,
                                RewardedVideoLoadListener(
                                    mbRewardVideoHandler,
                                    availableAdUnitIds,
                                    isAdLoaded,
                                    crackleAdListener,
                                    priceInDollars,
                                    context,
                                    this,
                                    ourDataRecord,
                                    bidResponse,
                                    paidEventCallback
                                ),
                                RewardDelegate(null),
                                mbRewardVideoHandler
                            )
                            if (AdConfig.isMuted.get()) {
                                mbRewardVideoHandler.playVideoMute(1)
                            }
                            mbRewardVideoHandler.load()
                        }
                    } catch (t: Throwable) {
                        // The claim is released before counting, so a load that throws does not
                        // block later rewarded loads.
                        isRewardedAdCalled.set(false)
                        if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                        ReportSender.send(
                            this,
                            ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                            "&av=1.2.4.0",
                            MediationManager,
                            t.stackTraceToString()
                        )
                    }
                }
                else -> {
                    if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                        crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                }
            }
            // Add-ons are handled as in loadInterstitialAd: only app-open entries load, and every
            // entry uses up one countdown slot.
            unifiedId.forEach { (addOnAdFormat, adUnitIdAddOn) ->
                val adUnitIdAddOnSplit = adUnitIdAddOn.split("~")
                when(addOnAdFormat) {
                    is AdFormat.AO -> {
                        when {
                            adUnitIdAddOnSplit.size == 2 && !isAppOpenAdCalled.getAndSet(true) -> {
                                try {
                                    val mbSplashHandler = MBSplashHandler(
                                        adUnitIdAddOnSplit[0],
                                        adUnitIdAddOnSplit[1]
                                    )
                                    // SplashLoadCallback, defined below, takes its arguments by
                                    // position: ourDataRecord arrives as its timeout, bidResponse
                                    // as its placementId, and paidEventCallback as its
                                    // onDelayDone.
                                    mbSplashHandler.setSplashLoadListener(
                                        SplashLoadCallback(
                                            priceInDollars,
                                            mbSplashHandler,
                                            context,
                                            this,
                                            ourDataRecord,
                                            bidResponse,
                                            paidEventCallback,
                                            isAdLoaded,
                                            crackleAdListener,
                                            availableAdUnitIds
                                        )
                                    )
                                    mbSplashHandler.preLoad()
                                } catch (t: Throwable) {
                                    // Releases the app-open claim taken just above so the throw
                                    // does not leave later splash loads refused.
                                    isAppOpenAdCalled.set(false)
                                    if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                        crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                    }
                                    ReportSender.send(
                                        this,
                                        ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                                        "&av=1.2.4.0",
                                        MediationManager,
                                        t.stackTraceToString()
                                    )
                                }
                            }
                            else -> {
                                if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }
                    }
                    else -> {
                        // Non-app-open add-ons are counted as failed first, then reported with
                        // their format and split id.
                        if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                        ReportSender.send(
                            this,
                            ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                            "&av=1.2.4.0",
                            MediationManager,
                            "UnsupportedLoadInRwd?$addOnAdFormat&adUnitAddOn=$adUnitIdAddOnSplit"
                        )
                    }
                }
            }
            // Delayed stop for the onActivityStarted call made before the main-thread block.
            TaskExecutor.runBackgroundTaskWithDelay({
                SdkBootstrap.onActivityStopped(context)
            }, AdConfig.AD_CLOSE_DELAY)
        }
    }

    override fun loadUnifiedAd(
        context: Context,
        adUnitId: String,
        adFormat: List<AdFormat>,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: a_2,
        paidEventCallback: l_2,
        priceInDollars: Double,
        ssp: Any,
        unifiedId: Map<AdFormat, String>,
        timeoutInSeconds: Long,
        extra: Bundle,
        ourDataRecord: Int,
        isRtb: Boolean,
        bidResponse: String,
        unifiedNativeAdId: String,
        crackleBidId: String,
    ) {
        // A non-empty unifiedNativeAdId switches to a native load and replaces adUnitId;
        // adFormat[0] is read without an RTB check here, so the list must not be empty on this
        // path.
        if(unifiedNativeAdId.isNotEmpty()) {
            loadNativeAd(
                context,
                unifiedNativeAdId,
                adFormat[0],
                crackleAdViewAdListener,
                impressionCallback,
                paidEventCallback,
                priceInDollars,
                ourDataRecord,
                bidResponse,
                crackleBidId
            )
        } else {
            // Banner path: RTB requests use AdFormat.U() instead of the first listed format, then
            // continue as loadBannerAd with the add-on map.
            loadBannerAd(
                context,
                adUnitId,
                if (isRtb) AdFormat.U() else adFormat[0],
                crackleAdViewAdListener,
                impressionCallback,
                paidEventCallback,
                priceInDollars,
                unifiedId,
                ourDataRecord,
                bidResponse,
                crackleBidId
            )
        }
    }

    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: a_2,
        paidEventCallback: l_2,
        priceInDollars: Double,
        ssp: Any,
        timeoutInSeconds: Long,
        extra: Bundle,
        ourDataRecord: Int,
        bidResponse: String,
        crackleBidId: String,
    ) {
        // Standalone native loads always use AdFormat.N and carry no add-ons or countdown.
        loadNativeAd(
            context,
            adUnitId,
            AdFormat.N,
            crackleAdViewAdListener,
            impressionCallback,
            paidEventCallback,
            priceInDollars,
            ourDataRecord,
            bidResponse,
            crackleBidId
        )
    }

    override fun loadAppOpenAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: a_2,
        paidEventCallback: l_2,
        priceInDollars: Double,
        ssp: Any,
        unifiedId: Map<AdFormat, String>,
        timeoutInSeconds: Long,
        extra: Bundle,
        ourDataRecord: Int,
        bidResponse: String,
    ) {
        // getAndSet claims the app-open flag; when it was already set, the call fails at once and
        // leaves the existing claim untouched.
        if(isAppOpenAdCalled.getAndSet(true)) {
            return crackleAdListener.onAdFailedToLoad(internalErrorMsg)
        }

        SdkBootstrap.onActivityStarted(context)
        ZZS5.instance.updateUserInfo()
        // Only the success branch returns early from the lambda; a malformed id or any throw falls
        // through to the release and failure at the end. Example: "abc" splits into one part, is
        // reported as InvalidAdUnitIdAO, then the flag is cleared and onAdFailedToLoad runs.
        TaskExecutor.runOnMainThread {
            try {
                val adUnitIdSplit = adUnitId.split("~")
                when {
                    adUnitIdSplit.size == 2 -> {
                        MBSplashHandler(
                            adUnitIdSplit[0],
                            adUnitIdSplit[1]
                        ).also { mbSplashHandler ->
                            mbSplashHandler.setSplashLoadListener(
                                AppOpenLoadListener(
                                    priceInDollars,
                                    mbSplashHandler,
                                    context,
                                    this,
                                    ourDataRecord,
                                    bidResponse,
                                    paidEventCallback,
                                    crackleAdListener
                                )
                            )
                            // The delayed stop is scheduled here too, because the return below
                            // skips the one at the end of the block.
                            mbSplashHandler.preLoad()
                            TaskExecutor.runBackgroundTaskWithDelay({
                                SdkBootstrap.onActivityStopped(context)
                            }, AdConfig.AD_CLOSE_DELAY)
                        }
                        return@runOnMainThread
                    }
                    else -> {
                        MediationManager.reportSspException(
                            "InvalidAdUnitIdAO=$adUnitId",
                            "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                        )
                    }
                }
            } catch (t: Throwable) {
                ReportSender.send(
                    this,
                    ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    MediationManager,
                    t.stackTraceToString()
                )
            }
            // Releases the claim taken at the start, since no splash load is pending on this path.
            isAppOpenAdCalled.set(false)
            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
            TaskExecutor.runBackgroundTaskWithDelay({
                SdkBootstrap.onActivityStopped(context)
            }, AdConfig.AD_CLOSE_DELAY)
        }
    }

    override fun loadRewardedInterstitialAd(
        context: Context,
        adUnitId: String,
        crackleAdListener: CrackleAdListener,
        impressionCallback: a_2,
        paidEventCallback: l_2,
        priceInDollars: Double,
        ssp: Any,
        unifiedId: Map<AdFormat, String>,
        timeoutInSeconds: Long,
        extra: Bundle,
        ourDataRecord: Int,
        bidResponse: String,
    ) {
        // Rewarded-interstitial loads check and claim the same rewarded flag as loadRewardedAd.
        if(isRewardedAdCalled.get() && unifiedId.isEmpty() && isAppOpenAdCalled.get()) {
            return crackleAdListener.onAdFailedToLoad(internalErrorMsg)
        }
        val isAdLoaded = AtomicBoolean(false)
        val availableAdUnitIds = AtomicInteger(unifiedId.size + 1)
        SdkBootstrap.onActivityStarted(context)
        ZZS5.instance.updateUserInfo()
        TaskExecutor.runOnMainThread {
            val adUnitIdSplit = adUnitId.split("~")
            when {
                adUnitIdSplit.size == 2 && !isRewardedAdCalled.getAndSet(true) -> {
                    try {
                        // Uses RewardLoadCallback, defined below, whose parameters are positional:
                        // ourDataRecord becomes its timeout, bidResponse its placementId and
                        // paidEventCallback its onDelayDone.
                        MBRewardVideoHandler(
                            context,
                            adUnitIdSplit[0],
                            adUnitIdSplit[1]
                        ).also { mbRewardVideoHandler ->
                            RewardListenerProxy.attachRewardListener(
                                mbRewardVideoHandler,
                                RewardLoadCallback(
                                    mbRewardVideoHandler,
                                    availableAdUnitIds,
                                    isAdLoaded,
                                    crackleAdListener,
                                    priceInDollars,
                                    context,
                                    this,
                                    ourDataRecord,
                                    bidResponse,
                                    paidEventCallback
                                ),
                                RewardDelegate(null),
                                mbRewardVideoHandler
                            )
                            if (AdConfig.isMuted.get()) {
                                mbRewardVideoHandler.playVideoMute(1)
                            }
                            mbRewardVideoHandler.load()
                        }
                    } catch (t: Throwable) {
                        isRewardedAdCalled.set(false)
                        if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                        ReportSender.send(
                            this,
                            ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                            "&av=1.2.4.0",
                            MediationManager,
                            t.stackTraceToString()
                        )
                    }
                }
                else -> {
                    if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                        crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                    // Unlike loadRewardedAd, this path also reports the rejected id together with
                    // the ssp argument.
                    ReportSender.send(
                        this,
                        ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                        "&av=1.2.4.0",
                        MediationManager,
                        "adUnitIdRewarded=$adUnitId&d=$ssp"
                    )
                }
            }
            unifiedId.forEach { (addOnAdFormat, adUnitIdAddOn) ->
                val adUnitIdAddOnSplit = adUnitIdAddOn.split("~")
                when(addOnAdFormat) {
                    is AdFormat.AO -> {
                        when {
                            adUnitIdAddOnSplit.size == 2 && !isAppOpenAdCalled.getAndSet(true) -> {
                                try {
                                    val mbSplashHandler = MBSplashHandler(
                                        adUnitIdAddOnSplit[0],
                                        adUnitIdAddOnSplit[1]
                                    )
                                    // The app-open add-on here gets its own listener type but the
                                    // same counter, loaded flag and listener as the rewarded unit.
                                    mbSplashHandler.setSplashLoadListener(
                                        AppOpenInRewardedInterstitialLoadListener(
                                            priceInDollars,
                                            mbSplashHandler,
                                            context,
                                            this,
                                            ourDataRecord,
                                            bidResponse,
                                            paidEventCallback,
                                            isAdLoaded,
                                            crackleAdListener,
                                            availableAdUnitIds
                                        )
                                    )
                                    mbSplashHandler.preLoad()
                                } catch (t: Throwable) {
                                    isAppOpenAdCalled.set(false)
                                    if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                        crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                    }
                                    ReportSender.send(
                                        this,
                                        ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                                        "&av=1.2.4.0",
                                        MediationManager,
                                        t.stackTraceToString()
                                    )
                                }
                            }
                            else -> {
                                // When the claim is held or the id is malformed, the report is
                                // sent before the countdown is decremented.
                                ReportSender.send(
                                    this,
                                    ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                                    "&av=1.2.4.0",
                                    MediationManager,
                                    "adUnitIdAppOpen=$adUnitId&d=$ssp"
                                )
                                if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                    crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                                }
                            }
                        }
                    }
                    else -> {
                        // Add-on formats other than app-open are reported as unsupported in
                        // rewarded interstitial.
                        if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            crackleAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                        ReportSender.send(
                            this,
                            ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                            "&av=1.2.4.0",
                            MediationManager,
                            "UnsupportedLoadInRwdInt?$addOnAdFormat&adUnitAddOn=$adUnitIdAddOnSplit"
                        )
                    }
                }
            }
            // Delayed stop paired with onActivityStarted; scheduled once per request after all
            // handlers have been created.
            TaskExecutor.runBackgroundTaskWithDelay({
                SdkBootstrap.onActivityStopped(context)
            }, AdConfig.AD_CLOSE_DELAY)
        }
    }

    override fun showInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: a_2,
        paidEventCallback: l_2,
        ourDataRecord: Int,
    ) {
        // Runs on the main thread; only a started show returns early, and every other outcome ends
        // at onAdFailedToShow at the bottom of the block.
        TaskExecutor.runOnMainThread {
            try {
                when (ad) {
                    is MBNewInterstitialHandler -> {
                        try {
                            when {
                                ad.isReady -> {
                                    // The show-time listener replaces the load-time one before
                                    // show() is called, so display and close events go to the
                                    // publisher's listener.
                                    ad.setInterstitialVideoListener(
                                        InterstitialVideoShowListener(
                                            impressionCallback,
                                            crackleAdListener,
                                            ad,
                                            this
                                        )
                                    )
                                    ad.show()
                                    return@runOnMainThread
                                }
                                else -> {
                                    // A handler that is not ready gives back its claim and drops
                                    // its cached video, so it does not keep blocking later
                                    // interstitial loads.
                                    isInterstitialAdCalled.set(false)
                                    ad.clearVideoCache()
                                    MediationManager.reportSspException(
                                        "IntAdNotReadyInInt?${ad.isReady}&ad=$ad",
                                        "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                                    )
                                }
                            }
                        } catch (t: Throwable) {
                            isInterstitialAdCalled.set(false)
                            MediationManager.reportSspException(
                                t.stackTraceToString(),
                                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                    }
                    is MBSplashHandler -> {
                        // An app-open ad loaded as an interstitial add-on is shown through
                        // MediationManager.showFullScreenAd, with the tag "onShowFailAOInInt"
                        // passed to SplashShowLambda.
                        try {
                            when {
                                ad.isReady -> {
                                    MediationManager.showFullScreenAd(
                                        activity,
                                        getName(),
                                        crackleAdShowCallback = SplashShowLambda(
                                            ad,
                                            impressionCallback,
                                            crackleAdListener,
                                            this,
                                            null,
                                            "onShowFailAOInInt"
                                        )
                                    )
                                    return@runOnMainThread
                                }
                                else -> {
                                    // Not-ready splash: release the app-open claim and destroy the
                                    // handler before reporting.
                                    isAppOpenAdCalled.set(false)
                                    ad.onDestroy()
                                    MediationManager.reportSspException(
                                        "AOAdNotReadyInInt?${ad.isReady}&ad=$ad",
                                        "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                                    )
                                }
                            }
                        } catch (t: Throwable) {
                            isAppOpenAdCalled.set(false)
                            MediationManager.reportSspException(
                                t.stackTraceToString(),
                                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                    }
                    else -> {
                        // Any object that is neither handler type is reported and then gets
                        // onAdFailedToShow below.
                        MediationManager.reportSspException(
                            "UnsupportedShowInInt?$ad",
                            "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                        )
                    }
                }
            } catch (t: Throwable) {
                ReportSender.send(
                    this,
                    ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    MediationManager,
                    t.stackTraceToString()
                )
            }
            // Reached only when no show was started, so each failed path produces exactly one
            // onAdFailedToShow.
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun showAppOpenAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        impressionCallback: a_2,
        paidEventCallback: l_2,
        ourDataRecord: Int,
    ) {
        TaskExecutor.runOnMainThread {
            try {
                when {
                    ad is MBSplashHandler -> {
                        when {
                            ad.isReady -> {
                                // The splash is drawn into a new RelativeLayout built with the
                                // application context and added to the activity's
                                // android.R.id.content view; that container is also passed to
                                // AppOpenRewardShowListener.
                                RelativeLayout(
                                    activity.applicationContext
                                ).run {
                                    val containerView: ViewGroup =
                                        activity.window.decorView.findViewById(android.R.id.content)
                                    containerView.addView(this)
                                    ad.setSplashShowListener(
                                        AppOpenRewardShowListener(
                                            impressionCallback,
                                            crackleAdListener,
                                            this,
                                            this@ZZS12,
                                            ad,
                                            null,
                                            null,
                                            "onShowFailAOInAO"
                                        )
                                    )
                                    // The show listener is set before show(this) so no display
                                    // event from the SDK is missed.
                                    ad.show(this)
                                }
                                return@runOnMainThread
                            }
                            else -> {
                                // The not-ready state is reported before the handler is destroyed.
                                MediationManager.reportSspException(
                                    "AOAdNotReadyInAO?${ad.isReady}&ad=$ad",
                                    "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                                )
                                ad.onDestroy()
                            }
                        }
                    }
                    else -> {
                        MediationManager.reportSspException(
                            "ErrorShowInAO?$ad",
                            "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                        )
                    }
                }
            } catch (t: Throwable) {
                ReportSender.send(
                    this,
                    ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    MediationManager,
                    t.stackTraceToString()
                )
            }
            // The app-open claim is cleared only on these failure paths; a started show keeps it
            // set.
            isAppOpenAdCalled.set(false)
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun showRewardedAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: a_2,
        paidEventCallback: l_2,
        ourDataRecord: Int,
    ) {
        TaskExecutor.runOnMainThread {
            try {
                when (ad) {
                    is MBRewardVideoHandler -> {
                        try {
                            when {
                                ad.isReady -> {
                                    // At show time RewardDelegate wraps the publisher's
                                    // CrackleUserRewardListener, replacing the null delegate
                                    // attached during load.
                                    RewardListenerProxy.attachRewardListener(
                                        ad,
                                        RewardedVideoListener(
                                            crackleAdListener,
                                            ad,
                                            impressionCallback,
                                            this
                                        ),
                                        RewardDelegate(
                                            crackleUserRewardListener
                                        ),
                                        ad
                                    )
                                    ad.show()
                                    return@runOnMainThread
                                }
                                else -> {
                                    // A not-ready rewarded handler releases the rewarded claim and
                                    // clears its video cache.
                                    isRewardedAdCalled.set(false)
                                    ad.clearVideoCache()
                                    MediationManager.reportSspException(
                                        "RwdAdNotReadyInRwd?${ad.isReady}&ad=$ad",
                                        "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                                    )
                                }
                            }
                        } catch (t: Throwable) {
                            isRewardedAdCalled.set(false)
                            MediationManager.reportSspException(
                                t.stackTraceToString(),
                                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                    }
                    is MBSplashHandler -> {
                        try {
                            when {
                                ad.isReady -> {
                                    // App-open ads that came in as a rewarded add-on are shown
                                    // full screen with the user reward listener passed through to
                                    // SplashShowLambda.
                                    MediationManager.showFullScreenAd(
                                        activity,
                                        getName(),
                                        crackleAdShowCallback = SplashShowLambda(
                                            ad,
                                            impressionCallback,
                                            crackleAdListener,
                                            this,
                                            crackleUserRewardListener,
                                            "onShowFailAOInRwd"
                                        )
                                    )
                                    return@runOnMainThread
                                }
                                else -> {
                                    isAppOpenAdCalled.set(false)
                                    ad.onDestroy()
                                    MediationManager.reportSspException(
                                        "AOAdNotReadyInRwd?${ad.isReady}&ad=$ad",
                                        "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                                    )
                                }
                            }
                        } catch (t: Throwable) {
                            isAppOpenAdCalled.set(false)
                            MediationManager.reportSspException(
                                t.stackTraceToString(),
                                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                    }
                    else -> {
                        MediationManager.reportSspException(
                            "UnsupportedShowInRwd?$ad",
                            "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                        )
                    }
                }
            } catch (t: Throwable) {
                ReportSender.send(
                    this,
                    ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    MediationManager,
                    t.stackTraceToString()
                )
            }
            // Single failure signal for every path in this method that did not start a show.
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun showNativeAd(
        context: Context,
        ad: CrackleNativeAd,
        crackleNativeAdViewBinder: CrackleNativeAdViewBinder
    ): ViewGroup {
        try {
            val nativeAd = ad.ad
            // The cast throws when adLoader is not an MBNativeHandler; the outer catch reports it
            // and the method returns an empty FrameLayout.
            val adLoader = ad.adLoader as MBNativeHandler
            when {
                // Only a Campaign is rendered; any other ad object leaves this when without a
                // match and falls through to the empty FrameLayout at the end.
                nativeAd is Campaign -> {
                    val pViewGroup: ViewGroup = FrameLayout(context)
                    pViewGroup.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )

                    // Inflated with a null root, so the layout's own root layout parameters are
                    // not applied until it is added to pViewGroup below.
                    val inflater: View =
                        LayoutInflater.from(context).inflate(crackleNativeAdViewBinder.layoutResourceId, null)

                    // The AdChoice badge is tied to this campaign and placed at the top end of the
                    // frame; it is added after the ad layout and then brought to front.
                    val adChoice = MBAdChoice(context).apply {
                        setCampaign(nativeAd)
                        layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.END or Gravity.TOP
                        }
                    }

                    // A view id of -1 means the binder has no such view. Each section below has
                    // its own try, so a missing or mistyped view only skips that section.
                    if (crackleNativeAdViewBinder.mediaContentViewGroupId != -1) {
                        try {
                            val mediaViewContainer =
                                inflater.findViewById<FrameLayout>(crackleNativeAdViewBinder.mediaContentViewGroupId)
                            when {
                                // Media priority: video when videoLength is non-zero, else the
                                // image URL, else the big drawable; when none applies, the
                                // container keeps its inflated content but is still registered.
                                nativeAd.videoLength != 0 -> {

                                    val mediaView: BaseMBMediaView = MBMediaView(context).apply {
                                        setNativeAd(nativeAd)
                                    }
                                    mediaViewContainer?.removeAllViews()
                                    mediaViewContainer?.addView(mediaView)
                                }
                                nativeAd.imageUrl.isNotEmpty() -> {
                                    val imageView = ImageView(context)
                                    // The image loads in the background, so the ImageView is added
                                    // empty and filled in once the download finishes.
                                    getImageBitmap(imageView, nativeAd.imageUrl)
                                    mediaViewContainer.removeAllViews()
                                    mediaViewContainer.addView(imageView)
                                }
                                nativeAd.bigDrawable != null -> {
                                    val imageView = ImageView(context)
                                    imageView.setImageDrawable(nativeAd.bigDrawable)
                                    mediaViewContainer.removeAllViews()
                                    mediaViewContainer.addView(imageView)
                                }
                            }
                            // Registers the media container with the native handler for this
                            // campaign.
                            adLoader.registerView(mediaViewContainer, nativeAd)
                        } catch (t: Throwable) {
                            MediationManager.reportSspException(
                                t.stackTraceToString(),
                                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                    }

                    if (crackleNativeAdViewBinder.iconImageViewId != -1) {
                        try {
                            val iconImageView = inflater.findViewById<ImageView>(crackleNativeAdViewBinder.iconImageViewId)
                            when {
                                nativeAd.iconUrl.isNotEmpty() -> {
                                    getImageBitmap(iconImageView, nativeAd.iconUrl)
                                    // When an icon is set, the whole outer frame is registered
                                    // with the handler; with no icon, this section registers
                                    // nothing and the icon view is removed from layout with GONE.
                                    adLoader.registerView(pViewGroup, nativeAd)
                                }
                                nativeAd.iconDrawable != null -> {
                                    iconImageView.setImageDrawable(nativeAd.iconDrawable)
                                    adLoader.registerView(pViewGroup, nativeAd)
                                }
                                else -> {
                                    iconImageView.visibility = View.GONE
                                }
                            }
                        } catch (t: Throwable) {
                            MediationManager.reportSspException(
                                t.stackTraceToString(),
                                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                    }

                    if (crackleNativeAdViewBinder.starRatingContentViewGroupId != -1) {
                        try {
                            val starContainer =
                                inflater.findViewById<ViewGroup>(crackleNativeAdViewBinder.starRatingContentViewGroupId)
                            when {
                                // Ratings from 3 to 5 inclusive get a five-star RatingBar;
                                // anything else hides the container. Example: 4.2 shows 4.2 stars,
                                // while 2.5 or 0 make the container invisible.
                                nativeAd.rating.toFloat() in 3f..5f -> {
                                    val ratingBar: RatingBar = RatingBar(
                                        context,
                                        null,
                                        android.R.attr.ratingBarStyleSmall
                                    ).apply {
                                        numStars = 5
                                        rating = nativeAd.rating.toFloat()
                                    }

                                    starContainer.removeAllViews()
                                    starContainer.addView(ratingBar)
                                    adLoader.registerView(starContainer, nativeAd)
                                }
                                else -> {
                                    // INVISIBLE keeps the container's space in the layout, unlike
                                    // the GONE used for a missing icon.
                                    starContainer.visibility = View.INVISIBLE
                                }
                            }
                        } catch (t: Throwable) {
                            MediationManager.reportSspException(
                                t.stackTraceToString(),
                                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                    }

                    if (crackleNativeAdViewBinder.headlineTextViewId != -1) {
                        try {
                            val headlineTextView =
                                inflater.findViewById<TextView>(crackleNativeAdViewBinder.headlineTextViewId)
                            when {
                                // The headline comes from the campaign's appName; an empty name
                                // hides the view instead of showing blank text.
                                nativeAd.appName.isEmpty() -> {
                                    headlineTextView.visibility = View.INVISIBLE
                                }
                                else -> {
                                    headlineTextView.text = nativeAd.appName
                                    adLoader.registerView(headlineTextView, nativeAd)
                                }
                            }
                        } catch (t: Throwable) {
                            MediationManager.reportSspException(
                                t.stackTraceToString(),
                                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                    }

                    if (crackleNativeAdViewBinder.bodyTextViewId != -1) {
                        try {
                            val bodyTextView =
                                inflater.findViewById<TextView>(crackleNativeAdViewBinder.bodyTextViewId)
                            when {
                                // The body text comes from appDesc; when it is empty, the view is
                                // hidden and not registered.
                                nativeAd.appDesc.isEmpty() -> {
                                    bodyTextView.visibility = View.INVISIBLE
                                }
                                else -> {
                                    bodyTextView.text = nativeAd.appDesc
                                    adLoader.registerView(bodyTextView, nativeAd)
                                }
                            }
                        } catch (t: Throwable) {
                            MediationManager.reportSspException(
                                t.stackTraceToString(),
                                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                    }

                    if (crackleNativeAdViewBinder.callToActionButtonId != -1) {
                        try {
                            val callToActionView =
                                inflater.findViewById<View>(crackleNativeAdViewBinder.callToActionButtonId)
                            // Three cases: a non-TextView with call-to-action text is registered
                            // as is; a TextView gets the text and is registered; null or empty
                            // text hides the view.
                            when {
                                (callToActionView is TextView).not() && nativeAd.adCall.isNullOrEmpty()
                                    .not() -> {
                                    adLoader.registerView(callToActionView, nativeAd)
                                }
                                callToActionView is TextView && nativeAd.adCall.isNullOrEmpty()
                                    .not() -> {
                                    callToActionView.text = nativeAd.adCall
                                    adLoader.registerView(callToActionView, nativeAd)
                                }
                                else -> {
                                    callToActionView.visibility = View.INVISIBLE
                                }
                            }
                        } catch (t: Throwable) {
                            MediationManager.reportSspException(
                                t.stackTraceToString(),
                                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                    }

                    if (crackleNativeAdViewBinder.advertiserTextViewId != -1) {
                        try {
                            val advertiserTextView =
                                inflater.findViewById<TextView>(crackleNativeAdViewBinder.advertiserTextViewId)
                            // The advertiser view is always hidden, because a Campaign supplies no
                            // advertiser; convertToCrackleNativeAd also sets advertiser to null.
                            advertiserTextView.visibility = View.INVISIBLE
                        } catch (t: Throwable) {
                            MediationManager.reportSspException(
                                t.stackTraceToString(),
                                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                    }

                    // Order matters: the inflated ad goes in first and the AdChoice badge last, so
                    // the badge draws above the layout.
                    pViewGroup.removeAllViews()
                    pViewGroup.addView(inflater)
                    pViewGroup.addView(adChoice)
                    adChoice.bringToFront()
                    return pViewGroup
                }
            }
        } catch (t: Throwable) {
            ReportSender.send(
                this,
                ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                MediationManager,
                t.stackTraceToString()
            )
        }
        // Fallback for a non-Campaign ad or any thrown error: an empty frame instead of null.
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
        // Registration is posted to the main thread and may run after this method has returned.
        TaskExecutor.runOnMainThread {
            try {
                val nativeAd = ad.ad
                val adLoader = ad.adLoader
                when {
                    // Both checks must pass; any other pairing is only reported, and the clickable
                    // views are not registered.
                    nativeAd is Campaign && adLoader is MBNativeHandler -> {
                        adLoader.registerView(
                            container,
                            clickableViews,
                            nativeAd
                        )
                    }
                    else -> {
                        MediationManager.reportSspException(
                            "adMaxNative=$ad",
                            "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                        )
                    }
                }
            } catch (t: Throwable) {
                ReportSender.send(
                    this,
                    ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    MediationManager,
                    t.stackTraceToString()
                )
            }
        }

        // A new empty FrameLayout is returned in every case, not the container that was passed in.
        return FrameLayout(context)
    }

    override fun showRewardedInterstitialAd(
        activity: Activity,
        ad: Any,
        crackleAdListener: CrackleAdListener,
        crackleUserRewardListener: CrackleUserRewardListener,
        impressionCallback: a_2,
        paidEventCallback: l_2,
        ourDataRecord: Int,
    ) {
        // Same flow as showRewardedAd, with its own report tags; the splash branch passes no
        // show-failure tag to SplashShowLambda.
        TaskExecutor.runOnMainThread {
            try {
                when (ad) {
                    is MBRewardVideoHandler -> {
                        try {
                            when {
                                ad.isReady -> {
                                    RewardListenerProxy.attachRewardListener(
                                        ad,
                                        RewardedVideoListener(
                                            crackleAdListener,
                                            ad,
                                            impressionCallback,
                                            this,
                                            "onShowFailRwdInRwdInt"
                                        ),
                                        RewardDelegate(
                                            crackleUserRewardListener
                                        ),
                                        ad
                                    )
                                    ad.show()
                                    return@runOnMainThread
                                }
                                else -> {
                                    // A rewarded handler that is not ready at show time gives back
                                    // the shared rewarded claim and drops its video cache.
                                    isRewardedAdCalled.set(false)
                                    ad.clearVideoCache()
                                    MediationManager.reportSspException(
                                        "RwdAdNotReadyInRwdInt?${ad.isReady}&ad=$ad",
                                        "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                                    )
                                }
                            }
                        } catch (t: Throwable) {
                            isRewardedAdCalled.set(false)
                            MediationManager.reportSspException(
                                t.stackTraceToString(),
                                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                    }
                    is MBSplashHandler -> {
                        try {
                            when {
                                ad.isReady -> {
                                    MediationManager.showFullScreenAd(
                                        activity,
                                        getName(),
                                        crackleAdShowCallback = SplashShowLambda(
                                            ad,
                                            impressionCallback,
                                            crackleAdListener,
                                            this,
                                            crackleUserRewardListener
                                        )
                                    )
                                    return@runOnMainThread
                                }
                                else -> {
                                    isAppOpenAdCalled.set(false)
                                    ad.onDestroy()
                                    MediationManager.reportSspException(
                                        "AOAdNotReadyInRwdInt?${ad.isReady}&ad=$ad",
                                        "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                                    )
                                }
                            }
                        } catch (t: Throwable) {
                            isAppOpenAdCalled.set(false)
                            MediationManager.reportSspException(
                                t.stackTraceToString(),
                                "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                            )
                        }
                    }
                    else -> {
                        MediationManager.reportSspException(
                            "UnsupportedShowInRwdInt?$ad",
                            "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                        )
                    }
                }
            } catch (t: Throwable) {
                ReportSender.send(
                    this,
                    ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    MediationManager,
                    t.stackTraceToString()
                )
            }
            // Reached only when no show was started, so each failed path produces exactly one
            // onAdFailedToShow.
            crackleAdListener.onAdFailedToShow(internalErrorMsg)
        }
    }

    override fun isRewardedSupported(): Boolean {
        // Supported unless both the rewarded and app-open claims are held. Example: rewarded held
        // and app-open free gives true, since an app-open add-on could still load.
        return !isRewardedAdCalled.get() || !isAppOpenAdCalled.get()
    }

    override fun isRewardedInterstitialSupported(): Boolean {
        return !isRewardedAdCalled.get() || !isAppOpenAdCalled.get()
    }

    override fun isInterstitialSupported(): Boolean {
        // Same rule as the rewarded check, using the interstitial claim instead of the rewarded
        // one.
        return !isInterstitialAdCalled.get() || !isAppOpenAdCalled.get()
    }

    override fun isBannerAdSupported(adFormat: AdFormat): Boolean {
        return true
    }

    override fun isNativeAdSupported(): Boolean {
        return true
    }

    override fun isAppOpenSupported(): Boolean {
        // App-open is offered only while no splash load holds the app-open claim.
        return !isAppOpenAdCalled.get()
    }

    /**
     * Builds a new AdsError with code -1 on every access; callers get separate instances, not a
     * shared one.
     */
    val internalErrorMsg: AdsError
        get() {
            return AdsError(-1, "Internal Error")
        }

    override fun isAdAttributionEnabled(): Boolean {
        return true
    }

    override fun isCachingSupported(): Boolean {
        return true
    }

    override fun isBidSupported(): Boolean {
        return false
    }

    /**
     * Left empty; isBidSupported returns false, so this path takes no action.
     */
    override fun getBid(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        priceInDollars: Double,
        unifiedId: Map<AdFormat, String>,
        isRtb: Boolean,
        bidResponse: String,
        crackleInAppListener: InAppBidListener,
    ) {
    }

    override fun setAppVolume(context: Context, volume: Double) {
        try {
            // Only a volume of exactly 0 turns mute on; a non-zero volume leaves the flag as it
            // was. The flag affects later loads through playVideoMute(1).
            if(volume.toFloat() == 0f) {
                AdConfig.isMuted.set(true)
            }
        } catch (t: Throwable) {
            //do nothing
        }
    }

    override fun registerWebView(webView: WebView) {
    }

    override fun isAddOnAdUnitIdSupported(adFormat: AdFormat): Boolean {
        // Formats listed here accept add-on unit ids; the banner path only loads native (N)
        // add-ons, and the interstitial and rewarded paths only load app-open (AO) add-ons.
        return when(adFormat) {
            is AdFormat.B,
            is AdFormat.LB,
            is AdFormat.RB,
            is AdFormat.LeB,
            is AdFormat.AB,
            is AdFormat.I,
            is AdFormat.R,
            is AdFormat.RI -> true
            else -> false
        }
    }

    override fun destroyRewardedAd(ad: Any) {
        // The ad may be the rewarded handler or an app-open add-on splash; each type releases its
        // own claim, and any other type is ignored without a report.
        try {
            when{
                ad is MBRewardVideoHandler -> {
                    isRewardedAdCalled.set(false)
                    ad.clearVideoCache()
                }
                ad is MBSplashHandler -> {
                    isAppOpenAdCalled.set(false)
                    ad.onDestroy()
                }
            }
        } catch (t: Throwable) {
            ReportSender.send(
                this,
                ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                MediationManager,
                t.stackTraceToString()
            )
        }
    }

    override fun destroyRewardedInterstitialAd(ad: Any) {
        // Same rule as destroyRewardedAd, since both formats share the rewarded claim.
        try {
            when{
                ad is MBRewardVideoHandler -> {
                    isRewardedAdCalled.set(false)
                    ad.clearVideoCache()
                }
                ad is MBSplashHandler -> {
                    isAppOpenAdCalled.set(false)
                    ad.onDestroy()
                }
            }
        } catch (t: Throwable) {
            ReportSender.send(
                this,
                ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                MediationManager,
                t.stackTraceToString()
            )
        }
    }

    override fun destroyInterstitialAd(ad: Any) {
        // An interstitial handler releases the interstitial claim; a splash from an app-open
        // add-on releases the app-open claim.
        try {
            when{
                ad is MBNewInterstitialHandler -> {
                    isInterstitialAdCalled.set(false)
                    ad.clearVideoCache()
                }
                ad is MBSplashHandler -> {
                    isAppOpenAdCalled.set(false)
                    ad.onDestroy()
                }
            }
        } catch (t: Throwable) {
            ReportSender.send(
                this,
                ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                MediationManager,
                t.stackTraceToString()
            )
        }
    }

    override fun destroyAppOpenAd(ad: Any) {
        try {
            // Objects that are not an MBSplashHandler are ignored, and the claim stays as it was.
            if(ad is MBSplashHandler) {
                isAppOpenAdCalled.set(false)
                ad.onDestroy()
            }
        } catch (t: Throwable) {
            ReportSender.send(
                this,
                ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                MediationManager,
                t.stackTraceToString()
            )
        }
    }

    override fun destroyBannerAd(any: Any) {
        // Release runs on the main thread because it touches views.
        TaskExecutor.runOnMainThread {
            try {
                when {
                    any is ViewGroup -> {
                        // getChildAt(0) returns null for an empty group, and null matches no
                        // branch. Both the first child and the group itself are checked, so a
                        // banner passed directly or wrapped in a container is released either way.
                        when (val child = any.getChildAt(0)) {
                            is MBBannerView -> {
                                child.release()
                            }
                        }
                        when (any) {
                            is MBBannerView -> {
                                any.release()
                            }
                        }
                    }
                    // A native handler from a native add-on inside a banner request is released
                    // here.
                    any is MBNativeHandler -> {
                        any.release()
                    }
                    else -> {
                        MediationManager.reportSspException(
                            "anyDestroyBanner=$any",
                            "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                        )
                    }
                }
            } catch (t: Throwable) {
                ReportSender.send(
                    this,
                    ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    MediationManager,
                    t.stackTraceToString()
                )
            }
        }
    }

    override fun destroyNativeAd(ad: CrackleNativeAd) {
        try {
            // Only the loader is released; the campaign and any views already built from it are
            // left as they are.
            when (val adLoader = ad.adLoader) {
                is MBNativeHandler -> {
                    adLoader.release()
                }
                else -> {
                    MediationManager.reportSspException(
                        "adDestroyNative=$ad",
                        "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                    )
                }
            }
        } catch (t: Throwable) {
            ReportSender.send(
                this,
                ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                "&av=1.2.4.0",
                MediationManager,
                t.stackTraceToString()
            )
        }
    }

    /**
     * Non-extension wrapper so callers outside this class can convert a Campaign without the
     * extension being in scope.
     */
    @SuppressLint("UseKtx")
    internal fun convertToCrackleNativeAd(campaign: Campaign, mbNativeHandler: MBNativeHandler, context: Context) =
        campaign.convertToCrackleNativeAd(mbNativeHandler, context)

    fun Campaign.convertToCrackleNativeAd(
        nativeAd: MBNativeHandler,
        context: Context
    ): CrackleNativeAd {
        // Media is chosen with the same priority as showNativeAd (video, image URL, big drawable),
        // or null when none applies.
        val mediaView = when {
            this.videoLength != 0 -> {
                MBMediaView(context).apply {
                    setNativeAd(this@convertToCrackleNativeAd)
                }
            }
            this.imageUrl.isNotEmpty() -> {
                ImageView(context).apply {
                    getImageBitmap(this, this@convertToCrackleNativeAd.imageUrl)
                }
            }
            this.bigDrawable != null -> {
                ImageView(context).apply {
                    setImageDrawable(this@convertToCrackleNativeAd.bigDrawable)
                }
            }
            else -> {
                null
            }
        }
        // hasVideoContent repeats the videoLength test used to choose the media view, so the two
        // always agree.
        return CrackleNativeAd(
            ad = this,
            name = this@ZZS12.getName(),
            adLoader = nativeAd,
            headline = this.appName,
            body = this.appDesc,
            callToAction = this.adCall,
            starRating = this.rating,
            advertiser = null,
            store = null,
            iconUri = Uri.parse(this.iconUrl),
            iconDrawable = this.iconDrawable,
            mainImageUri = Uri.parse(this.imageUrl),
            mainImageDrawable = this.bigDrawable,
            media = mediaView,
            hasVideoContent = this.videoLength != 0
        )
    }

    /**
     * Maps a mediation format to a Mintegral BannerSize. Example: LB and LU give 320x90; CB and CU
     * take their own w and h; any unmatched format falls back to 320x50 like the standard banner.
     */
    private fun AdFormat.getMintegralBannerSize() = when {
        this is AdFormat.B
                || this is AdFormat.U
                || this is AdFormat.AB
                || this is AdFormat.AU -> {
            BannerSize(4, 320, 50)
        }

        this is AdFormat.LB
                || this is AdFormat.LU -> {
            BannerSize(1, 320, 90)
        }

        this == AdFormat.RB
                || this == AdFormat.RU -> {
            BannerSize(2, 300, 250)
        }

        this == AdFormat.LeB
                || this == AdFormat.LeU -> {
            BannerSize(3, 728, 90)
        }

        this is AdFormat.CB -> {
            BannerSize(
                5,
                this.w,
                this.h
            )
        }

        this is AdFormat.CU -> {
            BannerSize(
                5,
                this.w,
                this.h
            )
        }

        else -> {
            BannerSize(4, 320, 50)
        }
    }

    fun dpToPx(context: Context, dp: Float): Int {
        // Adding 0.5 before truncating to Int rounds to the nearest pixel. Example: 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.0, so 28px.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    private fun getImageBitmap(imageView: ImageView, url: String) {
        // The download runs on a background thread, since Android forbids network I/O on the main
        // thread; only setImageBitmap goes back to the main thread.
        TaskExecutor.runBackgroundTask {
            try {
                // use closes the stream even when decoding throws; undecodable data makes
                // decodeStream return null, and that null is still set on the view.
                val bitmap =
                    URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                TaskExecutor.runOnMainThread {
                    try {
                        imageView.setImageBitmap(bitmap)
                    } catch (t: Throwable) {
                        ReportSender.send(
                            this,
                            ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                            "&av=1.2.4.0",
                            MediationManager,
                            t.stackTraceToString()
                        )
                    }
                }
            } catch (t: Throwable) {
                ReportSender.send(
                    this,
                    ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    MediationManager,
                    t.stackTraceToString()
                )
            }
        }
    }

    private fun loadBannerAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: a_2,
        paidEventCallback: l_2,
        priceInDollars: Double,
        unifiedId: Map<AdFormat, String>,
        ourDataRecord: Int,
        bidResponse: String,
        crackleBidId: String,
    ) {
        // Shared by the banner listener and any native add-on listener, so whichever loads first
        // marks the request as loaded.
        val isAdLoaded = AtomicBoolean(false)
        val availableAdUnitIds = AtomicInteger(unifiedId.size + 1)
        SdkBootstrap.onActivityStarted(context)
        ZZS5.instance.updateUserInfo()
        TaskExecutor.runOnMainThread {
            // Shared, mutable holder handed to every listener of this request
            val bidIdRef = Ref.ObjectRef<String>()
            bidIdRef.element = crackleBidId
            val adUnitIdSplit = adUnitId.split("~")
            when {
                adUnitIdSplit.size == 2 -> {
                    try {
                        MBBannerView(context).also { bannerView ->
                            val mintegralBannerSize = adFormat.getMintegralBannerSize()
                            // Refresh time and size are set through init before the listener is
                            // attached and load() is called, so no callback can arrive before the
                            // listener is in place.
                            bannerView.setRefreshTime(0)
                            bannerView.init(mintegralBannerSize, adUnitIdSplit[0], adUnitIdSplit[1])
                            val mBBannerViewListener = BannerViewListener(
                                bannerView,
                                availableAdUnitIds,
                                isAdLoaded,
                                crackleAdViewAdListener,
                                bidIdRef,
                                context,
                                priceInDollars,
                                mintegralBannerSize,
                                this,
                                adFormat,
                                ourDataRecord,
                                bidResponse,
                                paidEventCallback,
                                impressionCallback
                            )
                            bannerView.setBannerAdListener(mBBannerViewListener)
                            bannerView.load()
                        }
                    } catch (t: Throwable) {
                        if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                            crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                        }
                        ReportSender.send(
                            this,
                            ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                            "&av=1.2.4.0",
                            MediationManager,
                            t.stackTraceToString()
                        )
                    }
                }
                else -> {
                    if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                        crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                    }
                    ReportSender.send(
                        this,
                        ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                        "&av=1.2.4.0",
                        MediationManager,
                        "adUnitIdBanner=$adUnitId&c=$priceInDollars"
                    )
                }
            }
            if(unifiedId.isNotEmpty()) {
                unifiedId.forEach { (addOnAdFormat, adUnitIdAddOn) ->
                    val adUnitIdAddOnSplit = adUnitIdAddOn.split("~")
                    when (addOnAdFormat) {
                        is AdFormat.N -> {
                            when {
                                adUnitIdAddOnSplit.size == 2 -> {
                                    try {
                                        MBNativeHandler(
                                            MBNativeHandler.getNativeProperties(
                                                adUnitIdAddOnSplit[0],
                                                adUnitIdAddOnSplit[1]
                                            ),
                                            context
                                        ).also { mbNativeHandler ->
                                            mbNativeHandler.setAdListener(
                                                NativeViewAdListener(
                                                    crackleAdViewAdListener,
                                                    mbNativeHandler,
                                                    availableAdUnitIds,
                                                    isAdLoaded,
                                                    bidIdRef,
                                                    context,
                                                    priceInDollars,
                                                    adFormat,
                                                    this,
                                                    ourDataRecord,
                                                    bidResponse,
                                                    paidEventCallback,
                                                    impressionCallback
                                                )
                                            )
                                            mbNativeHandler.load()
                                        }
                                    } catch (t: Throwable) {
                                        ReportSender.send(
                                            this,
                                            ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                                            "&av=1.2.4.0",
                                            MediationManager,
                                            t.stackTraceToString()
                                        )
                                        // The report is sent before the countdown here; failure
                                        // reaches the listener only when this was the last pending
                                        // unit and nothing has loaded.
                                        if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                            crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                                        }
                                    }
                                }
                                else -> {
                                    ReportSender.send(
                                        this,
                                        ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                                        "&av=1.2.4.0",
                                        MediationManager,
                                        "adUnitIdBannerNative=${adUnitIdAddOn}&c=$priceInDollars"
                                    )
                                    if(availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                        crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                                    }
                                }
                            }
                        }
                        else -> {
                            ReportSender.send(
                                this,
                                ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                                "&av=1.2.4.0",
                                MediationManager,
                                "UnknownAdFormatToShowInBanner=${addOnAdFormat}&c=$priceInDollars"
                            )
                            if (availableAdUnitIds.decrementAndGet() == 0 && !isAdLoaded.get()) {
                                crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
                            }
                        }
                    }
                }
            }
        }
        // Scheduled outside the main-thread block, so the delay starts when this method returns,
        // not after the handlers have been created.
        TaskExecutor.runBackgroundTaskWithDelay({
            SdkBootstrap.onActivityStopped(context)
        }, AdConfig.AD_CLOSE_DELAY)
    }

    /**
     * Single-unit native load with no countdown: either a handler starts loading and its listener
     * reports the result, or the failure is reported directly below.
     */
    private fun loadNativeAd(
        context: Context,
        adUnitId: String,
        adFormat: AdFormat,
        crackleAdViewAdListener: CrackleAdViewAdListener,
        impressionCallback: a_2,
        paidEventCallback: l_2,
        priceInDollars: Double,
        ourDataRecord: Int,
        bidResponse: String,
        crackleBidId: String,
    ) {
        SdkBootstrap.onActivityStarted(context)
        ZZS5.instance.updateUserInfo()
        TaskExecutor.runOnMainThread {
            try {
                // Shared, mutable holder handed to the listener of this request
                val bidIdRef = Ref.ObjectRef<String>()
                bidIdRef.element = crackleBidId
                val adUnitIdSplit = adUnitId.split("~")
                when {
                    adUnitIdSplit.size == 2 -> {
                        MBNativeHandler(
                            MBNativeHandler.getNativeProperties(
                                adUnitIdSplit[0],
                                adUnitIdSplit[1]
                            ),
                            context
                        ).also { mbNativeHandler ->
                            mbNativeHandler.setAdListener(
                                NativeAdLoadListener(
                                    crackleAdViewAdListener,
                                    mbNativeHandler,
                                    bidIdRef,
                                    priceInDollars,
                                    context,
                                    this,
                                    adFormat,
                                    ourDataRecord,
                                    bidResponse,
                                    paidEventCallback,
                                    impressionCallback
                                )
                            )
                            mbNativeHandler.load()
                            TaskExecutor.runBackgroundTaskWithDelay({
                                SdkBootstrap.onActivityStopped(context)
                            }, AdConfig.AD_CLOSE_DELAY)
                        }
                        // Skips the failure path below; the delayed stop was already scheduled
                        // just above.
                        return@runOnMainThread
                    }
                    else -> {
                        MediationManager.reportSspException(
                            "adUnitIdNative=$adUnitId&c=$priceInDollars",
                            "ssp=s${getName()}&core=1.2.4&sv=${getSdkVersion()}&av=1.2.4.0"
                        )
                    }
                }
            } catch (t: Throwable) {
                ReportSender.send(
                    this,
                    ReportSender.append(this, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                    "&av=1.2.4.0",
                    MediationManager,
                    t.stackTraceToString()
                )
            }
            // Reached for a malformed id or any throw, giving one failure and one delayed stop.
            crackleAdViewAdListener.onAdFailedToLoad(internalErrorMsg)
            TaskExecutor.runBackgroundTaskWithDelay({
                SdkBootstrap.onActivityStopped(context)
            }, AdConfig.AD_CLOSE_DELAY)
        }
    }


    /**
     * Splash load listener for a unit that takes part in a countdown: load failures release the
     * app-open claim and destroy the handler, and a success registers the splash with
     * MediationManager and reports onAdLoaded once through the shared loaded flag.
     */
    internal class SplashLoadCallback(
        private val price: Double,
        private val splashHandler: MBSplashHandler,
        private val context: Context,
        private val ssp: ZZS12,
        private val timeout: Int,
        private val placementId: String,
        private val onDelayDone: (Double) -> Unit,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val remaining: AtomicInteger
    ) : MBSplashLoadListener {
        /**
         * Zoom-out support is not used, so this callback is left empty.
         */
        override fun isSupportZoomOut(ids: MBridgeIds?, zoomOut: Boolean) {}
        override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
            isAppOpenAdCalled.set(false)
            splashHandler.onDestroy()
            // This unit stops counting as pending; the SDK's own code and message reach the
            // listener only when it was the last pending unit and nothing else has loaded.
            val left = remaining.decrementAndGet()
            if (left == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(
                    AdsError(
                        code,
                        message ?: ""
                    )
                )
            }
        }

        override fun onLoadSuccessed(ids: MBridgeIds?, reqType: Int) {
            val crackleAd = CrackleAd(price, 0, 0)
            // When the SDK is enabled but the handler is not yet ready, registration waits on
            // waitUntilAdReady; otherwise the splash is registered straight away below.
            if (MediationManager.isSdkEnabled && !splashHandler.isReady) {
                val bidUrlBuilder = StringBuilder("ssp=s")
                val bidUrl = ReportSender.append(ssp, bidUrlBuilder, "&core=1.2.4&sv=")
                    .append(ssp.getSdkVersion())
                    .append("&av=1.2.4.0")
                    .toString()
                // Arguments after the timeout: a readiness check, then lambdas that register with
                // a cpm, count a failure, report the load once, and release the handler;
                // waitUntilAdReady decides which of them run.
                MediationManager.waitUntilAdReady(
                    bidUrl,
                    if (timeout > 0) {
                        timeout
                    } else {
                        55
                    },
                    { splashHandler.isReady },
                    { cpm ->
                        DelayHelper.delay(price, 1000.0, onDelayDone)
                        MediationManager.addLoadedAd(
                            context.applicationContext,
                            ssp.getName(),
                            AdFormat.R,
                            splashHandler,
                            cpm,
                            placementId,
                            crackleAd,
                            ""
                        )
                    },
                    {
                        val left = remaining.decrementAndGet()
                        if (left == 0 && !loaded.get()) {
                            listener.onAdFailedToLoad(
                                ssp.internalErrorMsg
                            )
                        }
                    },
                    {
                        // compareAndSet makes onAdLoaded fire at most once per request, even when
                        // a main unit and an add-on both succeed.
                        if (loaded.compareAndSet(false, true)) {
                            listener.onAdLoaded(price)
                        }
                    },
                    {
                        isAppOpenAdCalled.set(false)
                        splashHandler.onDestroy()
                    }
                )
                return
            }
            // In the immediate path, the value passed where the cpm goes in the waiting path is
            // the timeout, with the same fallback of 55.
            MediationManager.addLoadedAd(
                context.applicationContext,
                ssp.getName(),
                AdFormat.R,
                splashHandler,
                if (timeout > 0) {
                    timeout
                } else {
                    55
                },
                placementId,
                crackleAd,
                ""
            )
            DelayHelper.delay(price, 1000.0, onDelayDone)
            if (loaded.compareAndSet(false, true)) {
                listener.onAdLoaded(price)
            }
        }
    }

    /**
     * Rewarded load listener with the same countdown and once-only reporting as
     * SplashLoadCallback, registering the handler as AdFormat.RI and releasing the rewarded claim
     * on failure.
     */
    internal class RewardLoadCallback(
        private val rewardHandler: MBRewardVideoHandler,
        private val remaining: AtomicInteger,
        private val loaded: AtomicBoolean,
        private val listener: CrackleAdListener,
        private val price: Double,
        private val context: Context,
        private val ssp: ZZS12,
        private val timeout: Int,
        private val placementId: String,
        private val onDelayDone: (Double) -> Unit
    ) : CrackleAdListener {
        /**
         * The price argument is ignored; the price given at construction is used for the
         * CrackleAd, DelayHelper and onAdLoaded.
         */
        override fun onAdLoaded(price: Double) {
            val crackleAd = CrackleAd(this.price, 0, 0)
            if (MediationManager.isSdkEnabled && !rewardHandler.isReady) {
                val bidUrlBuilder = StringBuilder("ssp=s")
                val bidUrl = ReportSender.append(ssp, bidUrlBuilder, "&core=1.2.4&sv=")
                    .append(ssp.getSdkVersion())
                    .append("&av=1.2.4.0")
                    .toString()
                MediationManager.waitUntilAdReady(
                    bidUrl,
                    if (timeout > 0) {
                        timeout
                    } else {
                        55
                    },
                    { rewardHandler.isReady },
                    { cpm ->
                        DelayHelper.delay(this.price, 1000.0, onDelayDone)
                        MediationManager.addLoadedAd(
                            context.applicationContext,
                            ssp.getName(),
                            AdFormat.RI,
                            rewardHandler,
                            cpm,
                            placementId,
                            crackleAd,
                            ""
                        )
                    },
                    {
                        val left = remaining.decrementAndGet()
                        if (left == 0 && !loaded.get()) {
                            listener.onAdFailedToLoad(
                                ssp.internalErrorMsg
                            )
                        }
                    },
                    {
                        if (loaded.compareAndSet(false, true)) {
                            listener.onAdLoaded(this.price)
                        }
                    },
                    {
                        isRewardedAdCalled.set(false)
                        rewardHandler.clearVideoCache()
                    }
                )
                return
            }
            MediationManager.addLoadedAd(
                context.applicationContext,
                ssp.getName(),
                AdFormat.RI,
                rewardHandler,
                if (timeout > 0) {
                    timeout
                } else {
                    55
                },
                placementId,
                crackleAd,
                ""
            )
            DelayHelper.delay(this.price, 1000.0, onDelayDone)
            if (loaded.compareAndSet(false, true)) {
                listener.onAdLoaded(this.price)
            }
        }

        /**
         * Releases the rewarded claim and clears the video cache before counting, so a failed unit
         * never keeps the claim.
         */
        override fun onAdFailedToLoad(adsError: AdsError) {
            isRewardedAdCalled.set(false)
            rewardHandler.clearVideoCache()
            val left = remaining.decrementAndGet()
            if (left == 0 && !loaded.get()) {
                listener.onAdFailedToLoad(adsError)
            }
        }

        /**
         * Show-time events are handled by the listener attached in showRewardedAd, so this load
         * listener leaves them empty.
         */
        override fun onAdDismissed() {/*UnUsed*/
        }

        override fun onAdDisplayed() {/*UnUsed*/
        }

        override fun onAdFailedToShow(adsError: AdsError) {/*UnUsed*/
        }

        override fun onAdClicked() {/*UnUsed*/
        }
    }
}
