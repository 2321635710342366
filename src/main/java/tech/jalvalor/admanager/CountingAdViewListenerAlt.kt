/*
 * Listens to an ad view request and forwards clicks to a CrackleAdViewAdListener. On impression it
 * clears MediationManager's ads for the network named in expiredEntry, then runs
 * impressionCallback. Load failures report any response info and then decrement the passed-in
 * remaining counter.
 */
package tech.jalvalor.admanager

import android.content.Context

import app.ads2.AdResponseReporter

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import callbacks.ImpressionCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/** Ad view listener that reports a failure only once every pending request has failed. */
internal class CountingAdViewListenerAlt(
  private val remaining: AtomicInteger,
  private val loaded: AtomicBoolean,
  private val listener: CrackleAdViewAdListener,
  private val context: Context,
  private val expiredEntry: Ref.ObjectRef<String>,
  private val impressionCallback: ImpressionCallback,
) : AdListener() {

  override fun onAdClicked() = listener.onAdClicked()

  override fun onAdFailedToLoad(adError: LoadAdError) {
    adError.responseInfo?.let {
      AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
    }
    // With remaining at 2, the first failure leaves 1 and is silent; the second reaches 0 and
    // reports unless loaded is already true.
    if (remaining.decrementAndGet() == 0 && !loaded.get()) {
      listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }
  }

  override fun onAdImpression() {
    // expiredEntry is a Ref, so its holder can change element after construction, and the value
    // read here is the one current at impression time.
    MediationManager.removeAdsForNetwork(expiredEntry.element as String)
    impressionCallback.invoke()
  }
}
