/*
 * Handles the result of one interstitial load made as a fallback, sharing a pending-request
 * counter and a loaded flag with other requests. A loaded AdManagerInterstitialAd is registered
 * with MediationManager under AdFormat.RI with its price, expiry and placement, and it gets a
 * paid-event listener. The CrackleAdListener is told only of the first load. Each failure is
 * reported and decrements the counter; the listener hears of failure only once the counter reaches
 * zero with nothing loaded.
 */
package tech.jalvalor.admanager

import tech.jalvalor.core_sdk.ssp.SSP
import android.content.Context
import app.ads2.AdResponseReporter
import app.ads2.PaidEventReporter
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import callbacks.PaidEventCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class RewardedInterstitialFallbackListener(
    private val counter: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val adManagerAdapter: SSP,
    private val expiry: Int,
    private val placement: String,
    private val paidEventCallback: PaidEventCallback
) : AdManagerInterstitialAdLoadCallback() {

    companion object {
        private fun reportRevenue(callback: PaidEventCallback, adValue: AdValue) {
            // The micro-unit value from AdValue is passed unchanged with 1_000_000 and the
            // callback.
            PaidEventReporter.reportPaidEvent(adValue.valueMicros, 1_000_000, callback)
        }
    }

    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        MediationManager.processGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(
            price,
            0,
            0
        )
        // An expiry of zero or below is replaced by 230, while a positive one such as 45 is kept
        // as is.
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
        // compareAndSet makes the announcement happen at most once across all requests sharing
        // this flag.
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

        // For example, with three pending requests, failures take the counter to 2 and then 1
        // silently. The third takes it to 0, and it reports only if the flag was never set.
        if (counter.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
