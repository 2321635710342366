package tech.jalvalor.admanager

import android.content.Context

import app.ads2.AdResponseReporter

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

import kotlin.jvm.internal.Ref

import callbacks.ImpressionCallback

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/** Ad view listener for a single request: every load failure is reported. */
internal class AdViewListener(
  private val listener: CrackleAdViewAdListener,
  private val context: Context,
  private val expiredEntry: Ref.ObjectRef<String>,
  private val impressionCallback: ImpressionCallback,
) : AdListener() {

  override fun onAdClicked() = listener.onAdClicked()

  /**
   * This listener has no shared counter, so every failure reaches the listener directly.
   */
  override fun onAdFailedToLoad(adError: LoadAdError) {
    adError.responseInfo?.let {
      AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
    }
    listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
  }

  override fun onAdImpression() {
    // The cast throws if expiredEntry.element is not a String, and impressionCallback then never runs.
    MediationManager.removeAdsForNetwork(expiredEntry.element as String)
    impressionCallback.invoke()
  }
}
