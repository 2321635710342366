package tech.jalvalor.ads

import app.ads2.PaidEventReporter
import app.ads2.AdResponseReporter
import android.content.Context
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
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
 * A load callback for App Open ads.
 *
 * @param context The context used for logging and for registering the loaded ad.
 * @param  price The CPM price of the ad.
 * @param adManagerAdapter The adapter whose name is registered with the loaded ad.
 * @param fallbackCode Value passed on to the mediation manager; 230 is used when it is not positive.
 * @param adUnitId The ad unit id passed on to the mediation manager.
 * @param loaded Atomic boolean to track if an ad has been loaded.
 * @param listener The [CrackleAdListener] to notify about ad events.
 * @param paidEventCallback Revenue reporter for paid events impressions.
 * @param pendingCount Atomic counter to track pending load operations.
 */
internal class AppOpenLoadCallback(
    private val context: Context,
    private val price: Double,
    private val adManagerAdapter: SSP,
    private val fallbackCode: Int,
    private val adUnitId: String,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val paidEventCallback: PaidEventCallback,
    private val pendingCount: AtomicInteger,
) : AppOpenAd.AppOpenAdLoadCallback() {

    /**
     * Called when an App Open ad is loaded successfully.
     *
     * @param ad The loaded App Open ad.
     */
    override fun onAdLoaded(ad: AppOpenAd) {
        // The response details are passed on first, before the ad is registered or the listener
        // hears of it.
        MediationManager.processGamInteraction(
            context,
            ad.responseInfo.toString()
        )
        val cAd = CrackleAd(price, 0, 0)
        // Every successful load is registered, even after another request has set the loaded flag.
        // A fallbackCode of 0 or below is replaced by 230. The application context is passed
        // rather than the given context, which may be shorter-lived.
        MediationManager.addLoadedAd(
            context.applicationContext,
            adManagerAdapter.getName(),
            AdFormat.AO,
            ad,
            if(fallbackCode > 0) fallbackCode else 230,
            adUnitId,
            cAd,
            "",
        )
        // The paid listener is attached before the listener is told of the load, so it is already
        // in place if the ad is shown straight away.
        ad.setOnPaidEventListener {
            reportPaidValue(paidEventCallback, it)
        }
        // Parallel loads share this flag, so only the first success calls onAdLoaded. Later
        // successes are still registered above.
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
        // Only the failure that brings the shared counter to zero may report. With 3 requests the
        // count goes 2, 1, 0, so only the third failure is passed on, with its own code. A success
        // never decrements.
        val isRequestComplete = pendingCount.decrementAndGet() == 0
        if (isRequestComplete && !loaded.get()) {
            listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message,
                )
            )
        }
    }

    companion object {
        /**
         * Reports a paid event revenue for an App Open ad impression.
         *
         * @param paidEventCallback The callback to report the revenue to.
         * @param adValue The [AdValue] of the ad impression.
         */
        private fun reportPaidValue(
            paidEventCallback: PaidEventCallback,
            adValue: AdValue,
        ) {
            // valueMicros is in millionths of the currency unit, hence 1,000,000. For example,
            // 1,250,000 micros is 1.25.
            PaidEventReporter.reportPaidEvent(
                adValue.valueMicros,
                1000000,
                paidEventCallback
            )
        }
    }
}
