/*
 * Handles the result of one Ad Manager interstitial request whose remaining counter and loaded
 * flag are passed in and can be shared with other callbacks. A load is registered with
 * MediationManager under AdFormat.I and wired for revenue reporting. A failure counts down
 * remaining and surfaces an error only when the count reaches zero with nothing loaded.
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

// ═══════════════════════════════════ Interstitial load callback ═══════════════════════════════════

internal class AdManagerInterstitialLoadCallback(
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
    // A ttl of zero or less falls back to 230, while a ttl of 60 stays 60.
    MediationManager.addLoadedAd(
      context.applicationContext,
      ssp.getName(),
      AdFormat.I,
      ad,
      if (ttl > 0) ttl else 230,
      placement,
      crackleAd,
      "",
    )
    ad.setOnPaidEventListener { adValue ->
      reportRevenue(paidEventCallback, adValue)
    }
    // Only the first load among callbacks sharing this flag notifies the listener; later loads are
    // still registered above.
    if (loaded.compareAndSet(false, true)) {
      listener.onAdLoaded(price)
    }
  }

  override fun onAdFailedToLoad(adError: LoadAdError) {
    adError.responseInfo?.let {
      AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
    }
    // With remaining at 3, the third failure brings it to 0 and reports. A load that has already
    // set loaded suppresses the report.
    if (remaining.decrementAndGet() == 0 && !loaded.get()) {
      listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }
  }

  companion object {
    /**
     * 1000000 is the number of micros in one currency unit of valueMicros.
     */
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
