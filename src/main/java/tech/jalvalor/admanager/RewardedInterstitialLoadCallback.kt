/*
 * Handles the load outcome of a rewarded interstitial ad. A loaded ad is registered with
 * MediationManager under AdFormat.R with its price, expiry and sanitized unit, and gets a
 * paid-event hook. The shared loaded flag lets only the first success in the round reach the
 * listener. A failure decrements the shared counter and notifies only when the count reaches zero
 * with nothing loaded.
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

internal class RewardedInterstitialLoadCallback(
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
        // The ad's responseInfo string goes to MediationManager before the ad is added to its
        // store.
        MediationManager.processGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(price, 0, 0)
        // This callback registers under AdFormat.R, while RewardedInterstitialRiLoadCallback
        // registers the same ad type under AdFormat.RI. The expiry is timeout when it is positive
        // and 230 otherwise, so 30 gives 30 and 0 gives 230.
        MediationManager.addLoadedAd(
            context = context.applicationContext,
            sspName = manager.getName(),
            adUnitType = AdFormat.R,
            adUnit = ad,
            expirationInMinutes = timeout.takeIf { it > 0 } ?: 230,
            sanitizedAdUnit = extra,
            crackleAd = crackleAd,
            interactionId = ""
        )
        ad.onPaidEventListener = OnPaidEventListener {
            // The paid value arrives in micros and is passed with the 1,000,000 micros-per-unit
            // factor. For example, 750,000 micros corresponds to 0.75.
            PaidEventReporter.reportPaidEvent(it.valueMicros, 1_000_000, paidEventCallback)
        }
        // Only the thread that changes the flag from false to true calls onAdLoaded. Every success
        // stores its ad, but only one is announced per round.
        if (adLoaded.compareAndSet(false, true))
            listener.onAdLoaded(price)
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.also {
            AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
        }
        // The counter counts failures only. With three requests and no success, the third failure
        // brings it to 0 and reports that error. Any earlier success suppresses the report.
        if (counter.decrementAndGet() == 0 && !adLoaded.get())
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }
}
