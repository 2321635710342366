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
 * A [AdManagerInterstitialAdLoadCallback] that handles interstitial ad load events
 * and registers the loaded ad with the rewarded format.
 *
 * @param pendingCount An atomic counter tracking how many ads are pending.
 * @param loaded An atomic boolean indicating whether an ad is loaded.
 * @param listener The [CrackleAdListener] for ad events.
 * @param context The context used for logging and for registering the loaded ad.
 * @param price The CPM price of the ad.
 * @param adManagerAdapter The adapter whose name is registered with the loaded ad.
 * @param fallbackCode Value passed on to the mediation manager; 230 is used when it is not positive.
 * @param adUnitId The ad unit id passed on to the mediation manager.
 * @param paidEventCallback Callback for paid event impressions.
 */
internal class AdManagerInterstitialLoadCallback(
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
     * Called when an interstitial ad is successfully loaded.
     *
     * @param interstitialAd The loaded interstitial ad.
     */
    override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
        // The response details are passed on before the ad is registered or the listener is
        // notified.
        MediationManager.processGamInteraction(
            context,
            interstitialAd.responseInfo.toString()
        )
        val ad = CrackleAd(price, 0, 0)
        // Every successful load is registered, even if the loaded flag was already set by another
        // request. A fallbackCode of 0 or below is replaced by 230. The application context is
        // passed, not the given, possibly shorter-lived, context.
        MediationManager.addLoadedAd(
            context.applicationContext,
            adManagerAdapter.getName(),
            AdFormat.R,
            interstitialAd,
            if(fallbackCode > 0) fallbackCode else 230,
            adUnitId,
            ad,
            "",
        )
        // The paid listener is attached before the listener learns of the load, so it is ready if
        // the ad is shown right away.
        interstitialAd.setOnPaidEventListener {
            reportPaidValue(paidEventCallback, it)
        }
        // The flag is shared by parallel loads. Only the first success notifies the listener, and
        // later successes are registered silently.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    /**
     * Called when the ad fails to load.
     * This method will log the response details and triggers the failure callback
     * only after all ads have been processed.
     *
     * @param adError The error details of the failure.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.let { AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context) }
        // Only the failure that takes the shared counter to zero may report, and none is reported
        // once an ad has loaded. With 3 requests the count goes 2, 1, 0, so only the third error
        // is passed on. Successes never decrement.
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
         * Reports a paid event revenue for an interstitial ad impression.
         *
         * @param paidEventCallback The callback to report the revenue to.
         * @param adValue The [AdValue] of the ad impression.
         */
        private fun reportPaidValue(
            paidEventCallback: PaidEventCallback,
            adValue: AdValue,
        ) {
            // valueMicros counts millionths of the currency unit, hence 1,000,000. For example,
            // 3,000,000 micros is 3.0.
            PaidEventReporter.reportPaidEvent(
                adValue.valueMicros,
                1000000,
                paidEventCallback
            )
        }
    }
}
