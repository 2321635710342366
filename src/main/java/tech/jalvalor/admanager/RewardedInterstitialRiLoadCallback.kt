/*
 * Handles the load outcome of a rewarded interstitial ad and registers it under AdFormat.RI.
 * Success stores the ad with MediationManager, with its price, expiry and sanitized unit, and
 * attaches a paid-event reporter. Through the shared flag, only the round's first success reaches
 * the listener. Failures count down the shared counter, and only the one that reaches zero with no
 * ad loaded is reported to the listener.
 */
package tech.jalvalor.admanager

import tech.jalvalor.core_sdk.ssp.SSP
import android.content.Context

import app.ads2.AdResponseReporter
import app.ads2.PaidEventReporter

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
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

internal class RewardedInterstitialRiLoadCallback(
    private val counter: AtomicInteger,
    private val adLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val manager: SSP,
    private val timeout: Int,
    private val extra: String,
    private val paidEventCallback: PaidEventCallback
) : RewardedInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        // MediationManager receives the responseInfo string before the ad is stored.
        MediationManager.processGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(price, 0, 0)
        // The expiry uses timeout only when it is above zero; otherwise it falls back to 230. For
        // example, 60 gives 60 and -1 gives 230. Ads that lose the announce race below are still
        // stored.
        MediationManager.addLoadedAd(
            context = context.applicationContext,
            sspName = manager.getName(),
            adUnitType = AdFormat.RI,
            adUnit = ad,
            expirationInMinutes = timeout.takeIf { it > 0 } ?: 230,
            sanitizedAdUnit = extra,
            crackleAd = crackleAd,
            interactionId = ""
        )
        ad.onPaidEventListener = OnPaidEventListener {
            // valueMicros is forwarded with 1,000,000, the number of micros in one currency unit.
            // For example, 1,200,000 micros corresponds to 1.2.
            PaidEventReporter.reportPaidEvent(it.valueMicros, 1_000_000, paidEventCallback)
        }
        // compareAndSet makes the announcement happen once per round, however many ads in it load.
        if (adLoaded.compareAndSet(false, true))
            listener.onAdLoaded(price)
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.also {
            AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
        }
        // Example: with the counter at 2, one failure leaves 1 and stays silent. A second failure
        // reaches 0 and reports its own error, provided adLoaded is still false.
        if (counter.decrementAndGet() == 0 && !adLoaded.get())
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }
}
