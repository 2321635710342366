package tech.jalvalor.ads

import app.ads2.PaidEventReporter
import app.ads2.AdResponseReporter
import android.content.Context
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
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
 * The [RewardedAdLoadCallback] for rewarded ads.
 *
 * @param pendingCount Atomic counter to track pending load operations.
 * @param loaded Atomic boolean to track if an ad has been loaded.
 * @param listener The [CrackleAdListener] to notify about ad events.
 * @param context The context used for logging and for registering the loaded ad.
 * @param price The CPM price of the ad.
 * @param adManagerAdapter The adapter whose name is registered with the loaded ad.
 * @param fallbackCode Value passed on to the mediation manager; 230 is used when it is not positive.
 * @param adUnitId The ad unit id passed on to the mediation manager.
 * @param paidEventCallback The paid event callback for tracking ad impression earnings.
 */
internal class RewardedLoadCallback(
    private val pendingCount: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val adManagerAdapter: SSP,
    private val fallbackCode: Int,
    private val adUnitId: String,
    private val paidEventCallback: PaidEventCallback,
) : RewardedAdLoadCallback() {
    /**
     * Called when a rewarded ad is successfully loaded.
     * This method registers the loaded ad with its price and notifies the listener.
     *
     * @param ad The loaded rewarded ad.
     */
    override fun onAdLoaded(ad: RewardedAd) {
        // The response details are handed over first, before registration and before any listener
        // call.
        MediationManager.processGamInteraction(
            context,
            ad.responseInfo.toString()
        )
        val cAd = CrackleAd(price, 0, 0)
        // Every successful load is registered, even when another request has already set the
        // loaded flag. A fallbackCode of 0 or below is replaced by 230. The application context is
        // passed rather than the given context, which may be shorter-lived.
        MediationManager.addLoadedAd(
            context.applicationContext,
            adManagerAdapter.getName(),
            AdFormat.R,
            ad,
            if(fallbackCode > 0) fallbackCode else 230,
            adUnitId,
            cAd,
            "",
        )
        // Attached before the listener is told of the load, so the paid listener is in place even
        // if the ad is shown immediately.
        ad.setOnPaidEventListener {
            reportPaidValue(paidEventCallback, it)
        }
        // Parallel loads share this flag, so only the first success calls onAdLoaded. Later
        // successes stay registered but do not notify.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    /**
     * Called when the ad fails to load.
     * Logs the error and triggers failure callback after all pending requests complete.
     *
     * @param adError The error details of the failure.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context) }
        // Only the failure that brings the shared counter to zero may report. With 3 requests the
        // count goes 2, 1, 0, and only the third error, with its code and message, is passed on. A
        // success does not decrement.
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
         * Reports a paid event revenue for a rewarded ad impression.
         *
         * @param paidEventCallback The callback to report the revenue to.
         * @param adValue The [AdValue] of the ad impression.
         */
        private fun reportPaidValue(
            paidEventCallback: PaidEventCallback,
            adValue: AdValue,
        ) {
            // valueMicros is in millionths of the currency unit, hence 1,000,000. For example,
            // 750,000 micros is 0.75.
            PaidEventReporter.reportPaidEvent(
                adValue.valueMicros,
                1000000,
                paidEventCallback
            )
        }
    }
}
