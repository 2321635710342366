/*
 * Handles the load result of an Ad Manager interstitial served for a rewarded slot. On success,
 * the ad is recorded with MediationManager under AdFormat.RI with its price and expiry, and a
 * paid-event hook is attached. The shared loaded flag ensures that only the first loaded ad
 * notifies the listener. On failure, the shared counter is decremented, and the listener hears of
 * the failure only when the count reaches zero and nothing has loaded.
 */
package tech.jalvalor.admanager

import tech.jalvalor.core_sdk.ssp.SSP
import android.content.Context

import app.ads2.AdResponseReporter
import app.ads2.PaidEventReporter

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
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

internal class InterstitialInRewardedInterstitialLoadCallback(
    private val counter: AtomicInteger,
    private val adLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val price: Double,
    private val manager: SSP,
    private val timeout: Int,
    private val extra: String,
    private val paidEventCallback: PaidEventCallback
) : AdManagerInterstitialAdLoadCallback() {
    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        // responseInfo is turned into a string and handed to MediationManager before the ad is
        // stored.
        MediationManager.processGamInteraction(context, ad.responseInfo.toString())
        val crackleAd = CrackleAd(price, 0, 0)
        // Expiry falls back to 230 minutes unless timeout is positive. Example: timeout 45 gives
        // 45, while 0 or -5 gives 230. Every loaded ad is stored, even one that loses the race for
        // the flag below.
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
            // valueMicros is in millionths of the currency unit, so 1,000,000 is passed with it.
            // For example, 2,500,000 micros corresponds to 2.5 units.
            PaidEventReporter.reportPaidEvent(it.valueMicros, 1_000_000, paidEventCallback)
        }
        // compareAndSet lets exactly one ad in the round flip the flag and call onAdLoaded. Later
        // successes are stored but not announced.
        if (adLoaded.compareAndSet(false, true))
            listener.onAdLoaded(price)
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.also {
            AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
        }
        // With two requests, one success and one failure leave the counter at 1, so no failure is
        // reported. Two failures reach 0 and report the second error.
        if (counter.decrementAndGet() == 0 && !adLoaded.get())
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }
}
