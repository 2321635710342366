/*
 * Adapts Google Mobile Ads load, show and banner callbacks into the Crackle listener interfaces
 * and the MediationManager cache. Load callbacks built for one batch of parallel requests share
 * the same total counter and failed flag. A loaded ad is registered with MediationManager and gets
 * a paid-event listener, but only the first load sets the flag and notifies the listener. Each
 * load failure decrements the counter, and failure is reported only when it reaches zero with no
 * load recorded. Content callbacks forward show events, and a failure to show also sends a
 * formatted error report.
 */
package tech.jalvalor.ads

import app.ads2.ErrorReporter
import app.ads2.LogMessageBuilder
import app.ads2.PaidEventReporter
import app.ads2.AdResponseReporter
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import callbacks.ImpressionCallback
import callbacks.PaidEventCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.s14.ZZS18

/**
 * Shared by every load callback's paid-event listener, so each loaded ad reports revenue the same
 * way.
 */
private fun reportPaidEvent(paidEventCallback: PaidEventCallback, adValue: AdValue) {
    // AdValue.valueMicros is in millionths of the currency unit, so 1000000 is passed as the
    // divisor alongside it; 2500 micros corresponds to 0.0025 units.
    PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
}

/**
 * One instance is created per request in a batch, and all instances in the batch share the same
 * total and failed objects. Despite its name, failed becomes true once a load has been reported.
 */
class AdManagerInterstitialLoadCallback2(
    private val total: AtomicInteger,
    private val failed: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val ecpm: Double,
    private val avAdapter: ZZS18,
    private val timeout: Int,
    private val adUnitId: String,
    private val paidEventCallback: PaidEventCallback,
) : AdManagerInterstitialAdLoadCallback() {
    /**
     * Caching and paid-event wiring run for every successful request, even when another request in
     * the batch has already loaded.
     */
    override fun onAdLoaded(p0: AdManagerInterstitialAd) {
        MediationManager.processGamInteraction(context, p0.responseInfo.toString())
        val ad = CrackleAd(ecpm, 0, 0)
        // Registered under AdFormat.RI. A non-positive timeout falls back to 230, so 0 or -5
        // becomes 230, while 45 stays 45.
        MediationManager.addLoadedAd(
            context.applicationContext,
            avAdapter.getName(),
            AdFormat.RI,
            p0,
            if (timeout <= 0) 230 else timeout,
            adUnitId,
            ad,
            ""
        )
        // Set after the ad is cached, so paid events from that cached instance reach
        // paidEventCallback.
        p0.onPaidEventListener = OnPaidEventListener {
            reportPaidEvent(paidEventCallback, it)
        }
        // compareAndSet lets only one thread change the flag from false to true, so onAdLoaded
        // fires once per batch even if several requests load at the same moment.
        if (failed.compareAndSet(false, true)) {
            listener.onAdLoaded(ecpm)
        }
    }

    /**
     * A successful load never decrements total. With three requests where two fail and one loads,
     * the counter stops at 1 and no failure is reported. If all three fail, it goes 3, 2, 1, 0 and
     * the listener receives the last error's code and message.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
        }
        // Report the failure only when the last pending request fails and none has loaded
        if (total.decrementAndGet() == 0) {
            if (!failed.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }
    }
}

/**
 * Forwards show-lifecycle events for app-open ads. Impressions go to the supplied callback rather
 * than to the ad listener.
 */
class AppOpenContentCallback(
    private val adListener: CrackleAdListener,
    private val avAdapter: ZZS18,
    private val onImpression: ImpressionCallback,
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        adListener.onAdDismissed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        adListener.onAdFailedToShow(AdsError(adError.code, adError.message))
        // The listener is told about the failure before the report is built. Each content callback
        // sends the same prefix and differs only in the message label, which names the ad type.
        ErrorReporter.reportError(
            LogMessageBuilder.appendSspName(avAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.0",
            MediationManager,
            adError.message.let { "onAdFailedToShowFullScreenContentAppOpen=$it" })
    }

    override fun onAdShowedFullScreenContent() {
        adListener.onAdDisplayed()
    }

    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    override fun onAdImpression() {
        onImpression.invoke()
    }
}

class InterstitialContentCallback(
    private val adListener: CrackleAdListener,
    private val avAdapter: ZZS18,
    private val onImpression: ImpressionCallback,
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        adListener.onAdDismissed()
    }

    override fun onAdFailedToShowFullScreenContent(p0: AdError) {
        adListener.onAdFailedToShow(AdsError(p0.code, p0.message))
        ErrorReporter.reportError(
            LogMessageBuilder.appendSspName(avAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.0",
            MediationManager,
            p0.message.let { "onAdFailedToShowFullScreenContentInterstitial=$it" })
    }

    override fun onAdShowedFullScreenContent() {
        adListener.onAdDisplayed()
    }

    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    override fun onAdImpression() {
        onImpression.invoke()
    }
}

class RewardedContentCallback(
    private val adListener: CrackleAdListener,
    private val avAdapter: ZZS18,
    private val onImpression: ImpressionCallback,
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        adListener.onAdDismissed()
    }

    override fun onAdFailedToShowFullScreenContent(p0: AdError) {
        adListener.onAdFailedToShow(AdsError(p0.code, p0.message))
        ErrorReporter.reportError(
            LogMessageBuilder.appendSspName(avAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.0",
            MediationManager,
            p0.message.let { "onAdFailedToShowFullScreenContentRewarded=$it" })
    }

    override fun onAdShowedFullScreenContent() {
        adListener.onAdDisplayed()
    }

    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    override fun onAdImpression() {
        onImpression.invoke()
    }
}

/**
 * Works like the other content callbacks but also has a reward listener.
 */
class RewardGrantingContentCallback(
    private val adListener: CrackleAdListener,
    private val rewardListener: CrackleUserRewardListener,
    private val avAdapter: ZZS18,
    private val onImpression: ImpressionCallback,
) : FullScreenContentCallback() {
    /**
     * Every dismissal grants a default CrackleReward, after onAdDismissed has been delivered. No
     * check is made on whether the ad played to the end.
     */
    override fun onAdDismissedFullScreenContent() {
        adListener.onAdDismissed()
        rewardListener.onUserRewarded(CrackleReward())
    }

    override fun onAdFailedToShowFullScreenContent(p0: AdError) {
        adListener.onAdFailedToShow(AdsError(p0.code, p0.message))
        ErrorReporter.reportError(
            LogMessageBuilder.appendSspName(avAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.0",
            MediationManager,
            p0.message.let { "onAdFailedToShowFullScreenContentInterstitialInRewarded=$it" })
    }

    override fun onAdShowedFullScreenContent() {
        adListener.onAdDisplayed()
    }

    override fun onAdClicked() {
        adListener.onAdClicked()
    }

    override fun onAdImpression() {
        onImpression.invoke()
    }
}

/**
 * Same batch counting as the other load callbacks, but loaded ads are cached under AdFormat.R
 * instead of AdFormat.RI.
 */
class RewardedLoadCallback2(
    private val total: AtomicInteger,
    private val failed: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val ecpm: Double,
    private val avAdapter: ZZS18,
    private val timeout: Int,
    private val adUnitId: String,
    private val paidEventCallback: PaidEventCallback,
) : RewardedInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        MediationManager.processGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(ecpm, 0, 0)
        // Uses the same 230 fallback when timeout is zero or negative.
        MediationManager.addLoadedAd(
            context.applicationContext,
            avAdapter.getName(),
            AdFormat.R,
            ad,
            if (timeout <= 0) 230 else timeout,
            adUnitId,
            crackleAd,
            ""
        )
        ad.onPaidEventListener = OnPaidEventListener {
            reportPaidEvent(paidEventCallback, it)
        }
        if (failed.compareAndSet(false, true)) {
            listener.onAdLoaded(ecpm)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
        }
        // Report the failure only when the last pending request fails and none has loaded
        if (total.decrementAndGet() == 0) {
            if (!failed.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }
    }
}

/**
 * Matches RewardedLoadCallback2 except that ads are registered under AdFormat.RI.
 */
class RewardedInterstitialLoadCallback(
    private val total: AtomicInteger,
    private val failed: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val ecpm: Double,
    private val avAdapter: ZZS18,
    private val timeout: Int,
    private val adUnitId: String,
    private val paidEventCallback: PaidEventCallback,
) : RewardedInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        MediationManager.processGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(ecpm, 0, 0)
        MediationManager.addLoadedAd(
            context.applicationContext,
            avAdapter.getName(),
            AdFormat.RI,
            ad,
            if (timeout <= 0) 230 else timeout,
            adUnitId,
            crackleAd,
            ""
        )
        ad.onPaidEventListener = OnPaidEventListener {
            reportPaidEvent(paidEventCallback, it)
        }
        if (failed.compareAndSet(false, true)) {
            listener.onAdLoaded(ecpm)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
        }
        // Report the failure only when the last pending request fails and none has loaded
        if (total.decrementAndGet() == 0) {
            if (!failed.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }
    }
}

/**
 * Serves a single ad view with no shared counter. keyRef is read only when an impression occurs,
 * so the value it holds at that moment is the one used.
 */
class AdViewAdListener(
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val keyRef: Ref.ObjectRef<String>,
    private val onImpression: ImpressionCallback,
) : AdListener() {
    /**
     * Each failure is forwarded immediately, because nothing here tracks other pending requests.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
        }
        listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        // keyRef.element must hold a String or this cast throws. Cached ads for that key are dropped
        // before the impression is forwarded.
        MediationManager.removeAdsForNetwork(keyRef.element as String)
        onImpression.invoke()
    }
}

/**
 * Handles only failure, click and impression for banner requests in a batch. This class only reads
 * failed and never sets it.
 */
class BannerAdListener2(
    private val total: AtomicInteger,
    private val failed: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val onImpression: ImpressionCallback,
) : AdListener() {
    /**
     * If total reaches zero while failed is still false, the last error is reported. A batch of
     * one fails on its first error.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
        }
        // Report the failure only when the last pending request fails and none has loaded
        if (total.decrementAndGet() == 0) {
            if (!failed.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdImpression() {
        onImpression.invoke()
    }
}

/**
 * Same counting as BannerAdListener2, used for native ad requests that share the batch counter and
 * flag.
 */
class NativeAdListener(
    private val total: AtomicInteger,
    private val failed: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val onImpression: ImpressionCallback,
) : AdListener() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let {
            AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
        }
        // Report the failure only when the last pending request fails and none has loaded
        if (total.decrementAndGet() == 0) {
            if (!failed.get()) {
                listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
            }
        }
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    /**
     * Impressions skip the Crackle listener and go only to the supplied callback.
     */
    override fun onAdImpression() {
        onImpression.invoke()
    }
}
