/*
 * Listens to one interstitial load attempt and ties its events back into the loader, statistics
 * and the app's listener. Success clears the parallel counter and this SSP's bid, may run the
 * reload hook, and sets the shared AtomicBoolean. Failure picks a retry path by ad unit id and
 * type, then records the failure. Dismissal and show failure may start a new load before informing
 * the external listener, and every external-listener call is posted to the main thread.
 */
package app.ads

import android.content.Context
import ad.cache.AdStats
import ad.cache.AdCache
import ad.cache.FrequencyCapper
import ad.cache.FullScreenParallelTracker
import ad.cache.clearBidForSsp
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class InterstitialAdListener(
  private val loadFailMessage: String,
  private val adInfoForListener: AdRequestInfo,
  private val adUnitIdForListener: String,
  private val autoReload: Boolean,
  private val onAdLoaded: () -> Unit,
  private val isLoadedFutureExternal: AtomicBoolean,
  private val adUnitInfo: AdUnitInfo,
  private val startTime: Long,
  private val context: Context,
  private val externalListener: CrackleAdListener?,
  private val revenue: Double,
  private val sspIndex: Int,
  private val adIndex: Int,
  private val timeLimitMs: Int,
  private val shouldUpdateSsp: Boolean,
  private val externalAdInfoId: String,
  private val attempt: Int,
  private val inHouseInfo: InHouseInfo?
) : CrackleAdListener {

  override fun onAdClicked() {
    TaskExecutor.runOnMainThread { externalListener?.onAdClicked() }
    AdStats.recordClick(context, adUnitIdForListener, inHouseInfo)
  }

  /**
   * A reload starts only when AdCache.shouldReload allows it, and always before the dismissal
   * reaches the external listener.
   */
  override fun onAdDismissed() {
    if (AdCache.isRefreshable(adUnitInfo)) {
      CrackleInterstitialAd.loader.loadInterstitial(
        context,
        adUnitInfo,
        loadFailMessage,
        externalListener,
        revenue
      )
    }
    TaskExecutor.runOnMainThread { externalListener?.onAdDismissed() }
  }

  override fun onAdDisplayed() {
    // Recorded directly on the calling thread, so the cap count is updated before the app's
    // onAdDisplayed is posted.
    FrequencyCapper.recordImpression(adUnitInfo.l, adUnitInfo.b)
    TaskExecutor.runOnMainThread { externalListener?.onAdDisplayed() }
  }

  /**
   * Exactly one branch runs: the literal id goes back to loadAdUnit, while any other id reports to
   * onParallelSspFailed, first calling handleFailure when t equals 1. After either branch, t equal
   * to 1 sets the shared flag, and the failure is always recorded against startTime.
   */
  override fun onAdFailedToLoad(adsError: AdsError) {
    if (adUnitIdForListener == "13") {
      CrackleInterstitialAd.loader.loadAdUnit(
        context, adUnitInfo, loadFailMessage, externalListener, revenue,
        autoReload, onAdLoaded, sspIndex, adIndex, timeLimitMs,
        adInfoForListener,
        shouldUpdateSsp,
        externalAdInfoId,
        attempt,
        inHouseInfo
      )
    } else {
      if (adUnitInfo.t == 1) {
        CrackleInterstitialAd.loader.handleFailure(
          isLoadedFutureExternal,
          adUnitIdForListener,
          context,
          adUnitInfo,
          loadFailMessage,
          externalListener,
          revenue,
          autoReload,
          onAdLoaded,
          sspIndex,
          adIndex,
          timeLimitMs,
          adInfoForListener,
          shouldUpdateSsp,
          externalAdInfoId,
          attempt,
          inHouseInfo
        )
      }
      CrackleInterstitialAd.loader.onParallelSspFailed(
        context, adUnitInfo, loadFailMessage, externalListener,
        revenue, autoReload, onAdLoaded, sspIndex, adIndex,
        timeLimitMs, adInfoForListener,
        shouldUpdateSsp,
        externalAdInfoId,
        attempt,
        inHouseInfo
      )
    }
    // The flag is set only after the retry calls above, so anything they read from it before
    // returning still holds its earlier value.
    if (adUnitInfo.t == 1) {
      isLoadedFutureExternal.set(true)
    }
    AdStats.recordLoadFailure(
      startTime,
      adUnitInfo.b,
      adUnitIdForListener
    )
  }

  /**
   * Mirrors dismissal: a refreshable unit starts a new load before the failure reaches the
   * external listener.
   */
  override fun onAdFailedToShow(adsError: AdsError) {
    if (AdCache.isRefreshable(adUnitInfo)) {
      CrackleInterstitialAd.loader.loadInterstitial(
        context,
        adUnitInfo,
        loadFailMessage,
        externalListener,
        revenue
      )
    }
    TaskExecutor.runOnMainThread { externalListener?.onAdFailedToShow(adsError) }
  }

  override fun onAdLoaded(revenue: Double) {
    // The parallel counter is keyed by loadFailMessage, the same string passed to every loader
    // call in this class.
    FullScreenParallelTracker.removeCounter(loadFailMessage)
    adInfoForListener.clearBidForSsp(adUnitIdForListener)
    if (autoReload) {
      onAdLoaded()
    }
    // Set whether or not autoReload is on, so the shared flag marks a load even when the reload
    // hook is skipped.
    isLoadedFutureExternal.set(true)
    AdStats.recordLoaded(startTime, autoReload, adUnitInfo.b, adUnitIdForListener)
  }
}
