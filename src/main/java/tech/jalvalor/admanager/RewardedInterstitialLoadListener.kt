/*
 * Handles the result of one rewarded interstitial load request that shares an AtomicInteger of
 * pending requests and an AtomicBoolean loaded flag with other requests. On success, the ad is
 * registered with MediationManager under AdFormat.R, given a paid-event listener, and announced to
 * the CrackleAdListener only if no other request loaded first. On failure, the response info is
 * reported and the counter is decremented, and the listener is told only when it reaches zero with
 * nothing loaded.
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

class RewardedInterstitialLoadListener(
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
            // AdValue's valueMicros is passed along with 1_000_000 and the callback.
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
        // Zero or negative expiry values fall back to 230, while any positive value, such as 90,
        // is passed through.
        MediationManager.addLoadedAd(
            context.applicationContext,
            adManagerAdapter.getName(),
            AdFormat.R,
            ad,
            expiry.takeIf { it > 0 } ?: 230,
            placement,
            crackleAd,
            "",
        )
        ad.setOnPaidEventListener { adValue -> reportRevenue(paidEventCallback, adValue) }
        // A second successful load still registers its ad but cannot call onAdLoaded again,
        // because the flag is already true.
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

        // The error reported is the one from the last request to fail; with two pending, the first
        // failure leaves 1 and only the second can report.
        if (counter.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
