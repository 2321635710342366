/*
 * Handles the result of one rewarded interstitial load whose AtomicInteger of pending requests and
 * AtomicBoolean loaded flag may be shared with other requests. A loaded ad is registered with
 * MediationManager under AdFormat.RI with its price, expiry and placement, and it is wired for
 * paid-event reporting. It is announced only if it is the first to load. A failure is reported and
 * decrements the counter, and the listener hears of it only when no request remains and none has
 * loaded.
 */
package tech.jalvalor.admanager

import tech.jalvalor.core_sdk.ssp.SSP
import android.content.Context
import app.ads2.AdResponseReporter
import app.ads2.PaidEventReporter
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import callbacks.PaidEventCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Load callback for a [RewardedInterstitialAd].
 */
class RewardedInterstitialAdLoadListener(
    private val counter: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val adManagerAdapter: SSP,
    private val expiry: Int,
    private val placement: String,
    private val paidEventCallback: PaidEventCallback
) : RewardedInterstitialAdLoadCallback() {

    companion object {
        private fun reportRevenue(callback: PaidEventCallback, adValue: AdValue) {
            // valueMicros holds the paid value in micro-units and is passed along with 1_000_000
            // and the callback.
            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1_000_000, callback)
        }
    }

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        MediationManager.processGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(
            price,
            0,
            0
        )
        // A non-positive expiry falls back to 230, so 0 or -5 stores 230 while 60 stores 60. Every
        // loaded ad is registered, even one that loaded after another.
        MediationManager.addLoadedAd(
            context.applicationContext,
            adManagerAdapter.getName(),
            AdFormat.RI,
            ad,
            expiry.takeIf { it > 0 } ?: 230,
            placement,
            crackleAd,
            "",
        )
        ad.setOnPaidEventListener { adValue -> reportRevenue(paidEventCallback, adValue) }
        // Only the first successful load flips the flag and calls onAdLoaded; later loads stay
        // registered but are not announced again.
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // Report the ad's response info
        adError.responseInfo?.let { responseInfo ->
            AdResponseReporter.reportResponse(
                responseInfo,
                "toString(...)",
                MediationManager,
                context
            )
        }

        // With two pending requests, the first failure leaves 1 and stays silent. The second
        // leaves 0 and, if nothing loaded, reports that second error.
        if (counter.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
