/*
 * Handles the result of one rewarded ad request from the Google Mobile Ads SDK, using a
 * caller-supplied remaining counter and loaded flag to coordinate with other callbacks that hold
 * them. A loaded ad is passed through MediationManager, stored under AdFormat.R with its price,
 * placement and ttl, and given a paid-event listener before the listener is told.
 */
package tech.jalvalor.admanager

import tech.jalvalor.core_sdk.ssp.SSP
import android.content.Context

import app.ads2.AdResponseReporter
import app.ads2.PaidEventReporter

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import callbacks.PaidEventCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/** Rewarded ad load callback. */
internal class RewardedLoadCallback(
  private val remaining: AtomicInteger,
  private val loaded: AtomicBoolean,
  private val listener: CrackleAdListener,
  private val context: Context,
  private val price: Double,
  private val ssp: SSP,
  private val ttl: Int,
  private val placement: String,
  private val paidEventCallback: PaidEventCallback,
) : RewardedAdLoadCallback() {

  override fun onAdLoaded(ad: RewardedAd) {
    val adInfo = ad.responseInfo.toString()
    MediationManager.processGamInteraction(context, adInfo)
    val crackleAd = CrackleAd(price, 0, 0)
    // A ttl of zero or less falls back to 230, so a ttl of 0 gives 230 while 120 is kept.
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
    // The first load flips loaded and reports the price; later loads are stored but skip this
    // call.
    if (loaded.compareAndSet(false, true)) {
      listener.onAdLoaded(price)
    }
  }

  override fun onAdFailedToLoad(adError: LoadAdError) {
    adError.responseInfo?.let {
      AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
    }
    // Success does not decrement, so remaining counts only failures: starting at 2, the second
    // failure reports its own code and message.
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
