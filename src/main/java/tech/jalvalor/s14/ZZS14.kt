package tech.jalvalor.s14

import helpers.ErrorReporter
import helpers.ErrorTagBuilder
import helpers.MicrosConverter
import helpers.ResponseLogger
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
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

/**
 * Google Ad Manager adapter: ad load listeners and full-screen content callbacks.
 */
class ZZS14 {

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
         * This listener only reads called and never sets it, so a load reported elsewhere
         * suppresses the final failure here.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                // responseInfo can be null on a load error, so the response is logged only when
                // the SDK supplies it. The count is lowered either way.
                ResponseLogger.logResponseInfo(it, "toString(...)", MediationManager, context)
            }
            // Each failure lowers the shared count, and onAdLoaded never lowers it, so it reaches
            // 0 only when the last outstanding request has failed. The failure goes out once, and
            // only if no sibling request loaded first. With 3 requests, two failures leave 1; a
            // third failure reaches 0 and is reported unless called is already true.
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
         * The impression is forwarded unchanged. This listener takes no other action on it.
         */
        override fun onAdImpression() {
            impressionCallback()
        }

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

        override fun onAdLoaded(ad: AdManagerInterstitialAd) {
            // The response info is handed over as a string before the ad is registered.
            MediationManager.processGamInteraction(
                context,
                ad.responseInfo.toString()
            )
            // The ad is registered and its paid listener attached before the caller hears
            // onAdLoaded, so the ad is already stored when the caller is notified. A priority of
            // zero or less is stored as 230; 5 stays 5.
            MediationManager.addLoadedAd(
                context.applicationContext,
                adapter.name,
                AdFormat.RI,
                ad,
                if (priority <= 0) 230 else priority,
                unitId,
                CrackleAd(price, 0, 0),
                ""
            )
            // valueMicros is in millionths of the currency unit, hence the 1000000 passed along.
            // For example, 2500000 micros stands for 2.5.
            ad.onPaidEventListener = OnPaidEventListener { adValue ->
                MicrosConverter.convert(adValue.valueMicros, 1000000, paidEventCallback)
            }
            // compareAndSet lets only the first load among the sibling requests notify the
            // listener. Every loaded ad is still registered and gets a paid listener above, so
            // later loads are stored but not announced.
            if (called.compareAndSet(false, true))
                listener.onAdLoaded(price)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            // Logging is skipped when there is no response info. The failure still counts toward
            // the pending total.
            adError.responseInfo?.let {
                ResponseLogger.logResponseInfo(it, "toString(...)", MediationManager, context)
            }
            // The counter and flag are shared with the sibling callbacks, so a failure here is
            // reported only when every request has failed and none has loaded.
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

        override fun onAdLoaded(ad: RewardedInterstitialAd) {
            // The response info string goes to MediationManager before the ad is stored.
            MediationManager.processGamInteraction(
                context,
                ad.responseInfo.toString()
            )
            // A priority of zero or less is replaced by 230 before the ad is stored.
            MediationManager.addLoadedAd(
                context.applicationContext,
                adapter.name,
                AdFormat.RI,
                ad,
                if (priority <= 0) 230 else priority,
                unitId,
                CrackleAd(price, 0, 0),
                ""
            )
            ad.onPaidEventListener = OnPaidEventListener { adValue ->
                MicrosConverter.convert(adValue.valueMicros, 1000000, paidEventCallback)
            }
            // The first successful load wins. A later load keeps its registration above but does
            // not call onAdLoaded again.
            if (called.compareAndSet(false, true))
                listener.onAdLoaded(price)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseLogger.logResponseInfo(it, "toString(...)", MediationManager, context)
            }
            // The rule is the same as for the other load callbacks: report only the last failure,
            // and only when no sibling request loaded.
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

        override fun onAdLoaded(ad: RewardedInterstitialAd) {
            // The response info is passed before registration, as in the other load callbacks.
            MediationManager.processGamInteraction(
                context,
                ad.responseInfo.toString()
            )
            // This class registers its ad with AdFormat.R, while RewardedInterstitialLoadCallback
            // registers the same ad type with AdFormat.RI.
            MediationManager.addLoadedAd(
                context.applicationContext,
                adapter.name,
                AdFormat.R,
                ad,
                if (priority <= 0) 230 else priority,
                unitId,
                CrackleAd(price, 0, 0),
                ""
            )
            ad.onPaidEventListener = OnPaidEventListener { adValue ->
                MicrosConverter.convert(adValue.valueMicros, 1000000, paidEventCallback)
            }
            // Only the first load across the shared flag notifies the listener.
            if (called.compareAndSet(false, true))
                listener.onAdLoaded(price)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseLogger.logResponseInfo(it, "toString(...)", MediationManager, context)
            }
            // Only the final failure of the group reaches the listener, and only if called was
            // never set by a load.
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

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // The listener hears the failure first, and the report is sent afterwards. The message
            // suffix names the ad format so reports from the different callbacks can be told
            // apart.
            listener.onAdFailedToShow(AdsError(adError.code, adError.message))
            ErrorReporter.report(
                message = "onAdFailedToShowFullScreenContentInterstitial=${adError.message}",
                tag = ErrorTagBuilder.build(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                suffix = "&av=1.2.4.0",
                mediationManager = MediationManager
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

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // The listener is told first. The report message carries "Rewarded" to separate it
            // from the other full-screen callbacks.
            listener.onAdFailedToShow(AdsError(adError.code, adError.message))
            ErrorReporter.report(
                message = "onAdFailedToShowFullScreenContentRewarded=${adError.message}",
                tag = ErrorTagBuilder.build(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                suffix = "&av=1.2.4.0",
                mediationManager = MediationManager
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
            // The reward fires on every dismissal, with an empty CrackleReward, after
            // onAdDismissed has been sent. A failure to show never grants it.
            rewardListener.onUserRewarded(CrackleReward())
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // The report message names the interstitial-in-rewarded case. No reward is given on
            // this path.
            listener.onAdFailedToShow(AdsError(adError.code, adError.message))
            ErrorReporter.report(
                message = "onAdFailedToShowFullScreenContentInterstitialInRewarded=${adError.message}",
                tag = ErrorTagBuilder.build(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                suffix = "&av=1.2.4.0",
                mediationManager = MediationManager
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
            // The listener is notified before the report, whose message names the app-open format.
            listener.onAdFailedToShow(AdsError(adError.code, adError.message))
            ErrorReporter.report(
                message = "onAdFailedToShowFullScreenContentAppOpen=${adError.message}",
                tag = ErrorTagBuilder.build(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
                suffix = "&av=1.2.4.0",
                mediationManager = MediationManager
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

        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseLogger.logResponseInfo(it, "toString(...)", MediationManager, context)
            }
            // Banner loads share no counter here, so every failure is passed straight to the
            // listener.
            listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message
                )
            )
        }

        override fun onAdImpression() {
            // The network name is read from the Ref at impression time, not at construction, so a
            // value set after this listener was built is the one used. Ads for that network are
            // removed before the impression callback runs.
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
         * The listener only reads called, and the counting rule matches CountingAdListener: a
         * failure is reported only at zero pending and with no load.
         */
        override fun onAdFailedToLoad(adError: LoadAdError) {
            adError.responseInfo?.let {
                ResponseLogger.logResponseInfo(it, "toString(...)", MediationManager, context)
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
