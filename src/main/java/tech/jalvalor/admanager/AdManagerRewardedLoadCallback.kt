/*
 * Handles the result of one Ad Manager interstitial-type request, using a remaining counter and
 * loaded flag that come from the caller and may be held by several callbacks. Each load is passed
 * to MediationManager's GAM processing, stored with its price, placement and ttl, and given a
 * paid-event listener. Each failure reports any response info and counts down remaining.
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

/** Loads an Ad Manager interstitial ad and registers it under the rewarded format. */
internal class AdManagerRewardedLoadCallback(
  private val remaining: AtomicInteger,
  private val loaded: AtomicBoolean,
  private val listener: CrackleAdListener,
  private val context: Context,
  private val price: Double,
  private val ssp: SSP,
  private val ttl: Int,
  private val placement: String,
  private val paidEventCallback: PaidEventCallback,
) : AdManagerInterstitialAdLoadCallback() {

  override fun onAdLoaded(ad: AdManagerInterstitialAd) {
    val adInfo = ad.responseInfo.toString()
    MediationManager.processGamInteraction(context, adInfo)
    val crackleAd = CrackleAd(price, 0, 0)
    // A ttl of 0 or below becomes 230; for example, -1 gives 230.
    MediationManager.addLoadedAd(
      context.applicationContext,
      ssp.getName(),
      AdFormat.R,
      ad,
      if (ttl > 0) ttl else 230,
      placement,
      crackleAd,
      "",
    )
    ad.setOnPaidEventListener { adValue ->
      reportRevenue(paidEventCallback, adValue)
    }
    // Registration and the paid-event listener come first, so both are in place before
    // listener.onAdLoaded(price) runs; compareAndSet limits this call to the first load.
    if (loaded.compareAndSet(false, true)) {
      listener.onAdLoaded(price)
    }
  }

  override fun onAdFailedToLoad(adError: LoadAdError) {
    adError.responseInfo?.let {
      AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
    }
    // A failure is reported only when it drops remaining to 0 while no load has happened, and the
    // report carries this error's code and message.
    if (remaining.decrementAndGet() == 0 && !loaded.get()) {
      listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }
  }

  companion object {
    internal fun reportRevenue(
      paidEventCallback: PaidEventCallback,
      adValue: AdValue,
    ) = PaidEventReporter.reportPaidEvent(
      adValue.valueMicros,
      1000000,
      paidEventCallback,
    )
  }
}
