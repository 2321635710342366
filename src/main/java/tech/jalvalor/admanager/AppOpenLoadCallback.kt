/*
 * Receives the outcome of one app open ad request, using the passed-in loaded flag and remaining
 * counter to coordinate with any other callbacks that hold them. On load, the response info goes
 * to MediationManager, the ad is stored under AdFormat.AO, and paid events are forwarded with
 * valueMicros and 1000000.
 */
package tech.jalvalor.admanager

import tech.jalvalor.core_sdk.ssp.SSP
import android.content.Context

import app.ads2.AdResponseReporter
import app.ads2.PaidEventReporter

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import callbacks.PaidEventCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/** App open load callback that registers the loaded ad and reports only the first successful load. */
internal class AppOpenLoadCallback(
  private val context: Context,
  private val price: Double,
  private val ssp: SSP,
  private val ttl: Int,
  private val placement: String,
  private val loaded: AtomicBoolean,
  private val listener: CrackleAdListener,
  private val paidEventCallback: PaidEventCallback,
  private val remaining: AtomicInteger,
) : AppOpenAd.AppOpenAdLoadCallback() {

  override fun onAdLoaded(ad: AppOpenAd) {
    val adInfo = ad.responseInfo.toString()
    MediationManager.processGamInteraction(context, adInfo)
    val crackleAd = CrackleAd(price, 0, 0)
    // The ad is stored with the applicationContext rather than the given context, and a ttl of 0
    // or less becomes 230.
    MediationManager.addLoadedAd(
      context.applicationContext,
      ssp.getName(),
      AdFormat.AO,
      ad,
      if (ttl > 0) ttl else 230,
      placement,
      crackleAd,
      "",
    )
    ad.setOnPaidEventListener { adValue ->
      reportRevenue(paidEventCallback, adValue)
    }
    // Later successful loads are still stored and wired above, but they do not call the listener
    // again.
    if (loaded.compareAndSet(false, true)) {
      listener.onAdLoaded(price)
    }
  }

  override fun onAdFailedToLoad(adError: LoadAdError) {
    adError.responseInfo?.let {
      AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
    }
    // For example, with remaining at 2, the first failure leaves 1 and stays quiet; the second
    // leaves 0 and reports unless a load has set loaded.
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
