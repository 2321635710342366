/*
 * Bridges Google Mobile Ads load and lifecycle callbacks into CrackleAdListener and
 * CrackleAdViewAdListener for app-open, interstitial, rewarded and banner requests. The load
 * callbacks store each successful ad in MediationManager with its format, price, priority and
 * placement, attach a paid-event reporter, and announce a load through the shared flag. Several
 * callbacks can share one AtomicInteger of pending requests and one AtomicBoolean loaded flag, so
 * parallel requests settle on a single outcome. The first success wins, and a failure surfaces
 * only when the counter reaches zero with nothing loaded. Every onAdFailedToLoad first forwards
 * the SDK's response info, when present, to AdResponseReporter.
 */
package tech.jalvalor.admanager

import tech.jalvalor.core_sdk.ssp.SSP
import android.content.Context

import app.ads2.AdResponseReporter
import app.ads2.PaidEventReporter

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import callbacks.ImpressionCallback
import callbacks.PaidEventCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Handles the result of one app-open request; when loaded and pendingRequests are the same objects
 * given to sibling callbacks, they jointly decide which single event reaches listener.
 */
class AppOpenLoadCallback(
    val context: Context,
    val price: Double,
    val adapter: SSP,
    val priority: Int,
    val placement: String,
    val loaded: AtomicBoolean,
    val listener: CrackleAdListener,
    val paidEventCallback: PaidEventCallback,
    val pendingRequests: AtomicInteger,
) : AppOpenAd.AppOpenAdLoadCallback() {
    override fun onAdLoaded(ad: AppOpenAd) {
        MediationManager.processGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(price, 0, 0)
        // Every successful load is stored, even when another request already won. A priority of
        // zero or below is replaced by 230, so 0 or -5 is stored as 230 while 7 stays 7.
        MediationManager.addLoadedAd(
            context.applicationContext,
            adapter.name,
            AdFormat.AO,
            ad,
            if (priority <= 0) 230 else priority,
            placement,
            crackleAd,
            ""
        )
        // AdValue amounts are micros of the currency unit; the raw valueMicros goes to
        // PaidEventReporter together with 1000000 each time the SDK reports revenue for this ad.
        ad.setOnPaidEventListener { adValue ->
            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
        }
        // compareAndSet lets exactly one of several concurrent successes flip the flag, so
        // listener.onAdLoaded fires once with that winner's price; later successes are stored but
        // not announced.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            // The response is reported even when this failure is not the one that reaches
            // listener.
            AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
        }
        // Failure is reported only after every parallel request failed and none loaded
        if (pendingRequests.decrementAndGet() == 0 && !loaded.get()) {
            // With pendingRequests starting at 2 and no success, the first failure drops it to 1
            // and stays silent. The second drops it to 0, and its own code and message become the
            // reported AdsError.
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}

/**
 * Forwards clicks and impressions for an ad view to a CrackleAdListener and joins the shared
 * failure countdown. It never sets loaded and only reads it, so once a sibling has flagged a
 * success the failure report is suppressed.
 */
class FirstCountedAdListener(
    val pendingRequests: AtomicInteger,
    val loaded: AtomicBoolean,
    val listener: CrackleAdListener,
    val context: Context,
    val impressionCallback: ImpressionCallback,
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
        }
        if (pendingRequests.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        // Impressions are passed on without touching MediationManager, unlike the banner
        // listeners.
        impressionCallback.invoke()
    }
}

/**
 * Banner counterpart of FirstCountedAdListener reporting to a CrackleAdViewAdListener. networkRef
 * is a mutable holder, so the network name is read when the impression happens, not when the
 * listener is built.
 */
class FirstCountedBannerListener(
    val pendingRequests: AtomicInteger,
    val loaded: AtomicBoolean,
    val listener: CrackleAdViewAdListener,
    val context: Context,
    val networkRef: Ref.ObjectRef<String>,
    val impressionCallback: ImpressionCallback,
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
        }
        if (pendingRequests.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        // Ads stored for the network named in networkRef are removed from MediationManager before
        // the impression callback runs.
        MediationManager.removeAdsForNetwork(networkRef.element as String)
        impressionCallback.invoke()
    }
}

/**
 * Behaves the same as FirstCountedBannerListener; when both share one counter and flag, whichever
 * fails last with nothing loaded produces the single error.
 */
class SecondCountedBannerListener(
    val pendingRequests: AtomicInteger,
    val loaded: AtomicBoolean,
    val listener: CrackleAdViewAdListener,
    val context: Context,
    val networkRef: Ref.ObjectRef<String>,
    val impressionCallback: ImpressionCallback,
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
        }
        if (pendingRequests.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        MediationManager.removeAdsForNetwork(networkRef.element as String)
        impressionCallback.invoke()
    }
}

/**
 * Interstitial version of the load flow. The ad is stored under AdFormat.I, with the same priority
 * default, paid-event hookup and first-success rule.
 */
class InterstitialLoadCallback(
    val pendingRequests: AtomicInteger,
    val loaded: AtomicBoolean,
    val listener: CrackleAdListener,
    val context: Context,
    val price: Double,
    val adapter: SSP,
    val priority: Int,
    val placement: String,
    val paidEventCallback: PaidEventCallback,
) : AdManagerInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        MediationManager.processGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(price, 0, 0)
        MediationManager.addLoadedAd(
            context.applicationContext,
            adapter.name,
            AdFormat.I,
            ad,
            if (priority <= 0) 230 else priority,
            placement,
            crackleAd,
            ""
        )
        ad.setOnPaidEventListener { adValue ->
            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
        }
        // Only the first success in a group reports its price. If two parallel interstitials load
        // at 1.5 and 2.0, whichever callback runs first sets the price the listener sees.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
        }
        // A successful load does not decrement the counter; the loaded check alone keeps later
        // failures silent once any sibling has succeeded.
        if (pendingRequests.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}

/**
 * Same behaviour as FirstCountedAdListener: click and impression forwarding plus the shared
 * failure countdown.
 */
class SecondCountedAdListener(
    val pendingRequests: AtomicInteger,
    val loaded: AtomicBoolean,
    val listener: CrackleAdListener,
    val context: Context,
    val impressionCallback: ImpressionCallback,
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
        }
        if (pendingRequests.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }

    override fun onAdImpression() {
        impressionCallback.invoke()
    }
}

/**
 * Banner listener for a lone request. It takes no counter or flag, so each load failure is passed
 * straight to listener.
 */
class BannerViewAdListener(
    val listener: CrackleAdViewAdListener,
    val context: Context,
    val networkRef: Ref.ObjectRef<String>,
    val impressionCallback: ImpressionCallback,
) : AdListener() {
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
        }
        listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    override fun onAdImpression() {
        // As with the counted banner listeners, an impression clears the stored ads of whatever
        // network networkRef holds at that moment.
        MediationManager.removeAdsForNetwork(networkRef.element as String)
        impressionCallback.invoke()
    }
}

/**
 * Rewarded version of the load flow, storing the ad under AdFormat.R with the same priority
 * default and first-success rule.
 */
class RewardedLoadCallback(
    val pendingRequests: AtomicInteger,
    val loaded: AtomicBoolean,
    val listener: CrackleAdListener,
    val context: Context,
    val price: Double,
    val adapter: SSP,
    val priority: Int,
    val placement: String,
    val paidEventCallback: PaidEventCallback,
) : RewardedAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedAd) {
        MediationManager.processGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(price, 0, 0)
        MediationManager.addLoadedAd(
            context.applicationContext,
            adapter.name,
            AdFormat.R,
            ad,
            if (priority <= 0) 230 else priority,
            placement,
            crackleAd,
            ""
        )
        ad.setOnPaidEventListener { adValue ->
            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
        }
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
        }
        if (pendingRequests.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}

/**
 * Uses the interstitial loader's callback type. Apart from the format the ad is stored under, it
 * matches InterstitialLoadCallback step for step.
 */
class InterstitialRewardedLoadCallback(
    val pendingRequests: AtomicInteger,
    val loaded: AtomicBoolean,
    val listener: CrackleAdListener,
    val context: Context,
    val price: Double,
    val adapter: SSP,
    val priority: Int,
    val placement: String,
    val paidEventCallback: PaidEventCallback,
) : AdManagerInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        MediationManager.processGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(price, 0, 0)
        // The interstitial is registered under the rewarded format
        MediationManager.addLoadedAd(
            context.applicationContext,
            adapter.name,
            AdFormat.R,
            ad,
            if (priority <= 0) 230 else priority,
            placement,
            crackleAd,
            ""
        )
        ad.setOnPaidEventListener { adValue ->
            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1000000, paidEventCallback)
        }
        // Because it takes the same listener type and flag as RewardedLoadCallback, the two can
        // share one flag, and then only one of them announces a load.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
        }
        // Failures count down the shared pending requests like every other counted callback here.
        if (pendingRequests.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
