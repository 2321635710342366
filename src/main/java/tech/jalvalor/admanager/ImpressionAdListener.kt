/*
 * Relays Ad Manager listener events to the caller: clicks go to the CrackleAdListener and
 * impressions go to impressionCallback. Load failures go to response reporting, and reach the
 * listener only after the passed-in remaining counter hits zero without a load.
 */
package tech.jalvalor.admanager

import android.content.Context

import app.ads2.AdResponseReporter

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import callbacks.ImpressionCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/** Generic AdListener that tracks impressions and forwards click events. */
internal class ImpressionAdListener(
  private val remaining: AtomicInteger,
  private val loaded: AtomicBoolean,
  private val listener: CrackleAdListener,
  private val context: Context,
  private val impressionCallback: ImpressionCallback,
) : AdListener() {

  override fun onAdClicked() = listener.onAdClicked()

  override fun onAdFailedToLoad(adError: LoadAdError) {
    adError.responseInfo?.let {
      AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
    }
    // Every failure decrements, so with remaining at 1 this first failure reports unless loaded is
    // already true; this class never sets loaded.
    if (remaining.decrementAndGet() == 0 && !loaded.get()) {
      listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }
  }

  override fun onAdImpression() {
    impressionCallback.invoke()
  }
}
