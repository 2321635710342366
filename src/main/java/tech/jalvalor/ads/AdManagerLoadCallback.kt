package tech.jalvalor.ads

import app.ads2.PaidEventReporter
import app.ads2.AdResponseReporter
import android.content.Context
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import callbacks.PaidEventCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * A [AdManagerInterstitialAdLoadCallback] that handles interstitial ad load callbacks.
 *
 * @param pendingCount Atomic integer to track pending load operations.
 * @param loaded Atomic boolean to track if an ad has been loaded.
 * @param listener The [CrackleAdListener] to notify about ad events.
 * @param context The context used for logging and for registering the loaded ad.
 * @param price The CPM price of the ad.
 * @param adManagerAdapter The adapter whose name is registered with the loaded ad.
 * @param fallbackCode Value passed on to the mediation manager; 230 is used when it is not positive.
 * @param adUnitId The ad unit id passed on to the mediation manager.
 * @param paidEventCallback Callback for paid event impressions.
 */
internal class AdManagerLoadCallback(
    private val pendingCount: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val adManagerAdapter: SSP,
    private val fallbackCode: Int,
    private val adUnitId: String,
    private val paidEventCallback: PaidEventCallback,
) : AdManagerInterstitialAdLoadCallback() {
    /**
     * Called when an interstitial ad is loaded successfully.
     *
     * @param interstitialAd The loaded interstitial ad.
     */
    override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
        // The response details are passed on before registration and before the listener is
        // notified.
        MediationManager.processGamInteraction(
            context,
            interstitialAd.responseInfo.toString()
        )
        val ad = CrackleAd(price, 0, 0)
        // Every successful load is registered, even if another request has already set the loaded
        // flag. A fallbackCode of 0 or below becomes 230. The application context is passed
        // instead of the given, possibly shorter-lived, context.
        MediationManager.addLoadedAd(
            context.applicationContext,
            adManagerAdapter.getName(),
            AdFormat.I,
            interstitialAd,
            if(fallbackCode > 0) fallbackCode else 230,
            adUnitId,
            ad,
            "",
        )
        // Attached before the listener learns of the load, so revenue is captured if the ad is
        // shown at once.
        interstitialAd.setOnPaidEventListener {
            reportPaidValue(paidEventCallback, it)
        }
        // The flag is shared across parallel loads. Only the first success notifies the listener,
        // and later ones stay registered but silent.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    /**
     * Called when the ad fails to load.
     *
     * @param adError The error that occurred while loading the ad.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context) }
        // Only the failure that takes the shared counter to zero reports. With 3 requests the
        // count goes 2, 1, 0, and just the third error is passed on. Successes never decrement,
        // and a set loaded flag keeps the failure silent.
        val isRequestComplete = pendingCount.decrementAndGet() == 0
        if (isRequestComplete && !loaded.get()) {
            listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message,
                ),
            )
        }
    }

    companion object {
        /**
         * Report a paid event revenue for an interstitial ad impression.
         *
         * @param paidEventCallback The callback to report the revenue to.
         * @param adValue The [AdValue] of the ad impression.
         */
        private fun reportPaidValue(
            paidEventCallback: PaidEventCallback,
            adValue: AdValue,
        ) {
            // valueMicros counts millionths of the currency unit, hence 1,000,000. For example,
            // 2,500,000 micros is 2.5.
            PaidEventReporter.reportPaidEvent(
                adValue.valueMicros,
                1000000,
                paidEventCallback
            )
        }
    }
}
