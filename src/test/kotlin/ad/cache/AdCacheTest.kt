package ad.cache

import ad.cache.SdkPreferences.Companion.dataStore
import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.google.android.gms.ads.StandInGoogleNetwork
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AdCacheTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val results = CopyOnWriteArrayList<Any>()
  private val listener = object : CrackleAdListener {
    override fun onAdLoaded(price: Double) { results += price }
    override fun onAdFailedToLoad(adsError: AdsError) { results += adsError }
    override fun onAdDisplayed() {}
    override fun onAdFailedToShow(adsError: AdsError) {}
    override fun onAdClicked() {}
    override fun onAdDismissed() {}
  }

  /**
   * Starts the SDK on a stored config with one interstitial unit capped at [cap] per minute, and
   * "int-2" served by the Google adapter (ZZS14) from the stand-in's "/net/int-2_1_C".
   */
  private fun startWithInterstitialUnit(cap: Int) {
    val unit = AdUnitInfo(a = AdFormat.I.type, b = "int-1", l = cap, m = 60)
    val google = AdUnitInfo(a = AdFormat.I.type, b = "int-2", c = "/net/int-2", h = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf("14"))), l = -1, t = 1)
    val config = SdkConfig(z = true, b = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf(unit, google))), d = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf("14"))))
    runBlocking { context.dataStore.edit { saveConfigToPreferences(config, it) } }
    CrackleInterstitialAd(context, "int-1")
    for (i in 0 until 100) if (AdCache.config.b.none { it.b == "int-1" }) Thread.sleep(100)
  }

  private fun load(unitId: String = "int-1"): CrackleInterstitialAd {
    results.clear()
    // A load's request id is the millisecond it starts in: a second load within the same one
    // would find that id answered already.
    Thread.sleep(5)
    val ad = CrackleInterstitialAd(context, unitId).apply { setListener(this@AdCacheTest.listener); loadAd() }
    for (i in 0 until 200) if (results.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
    return ad
  }

  @Test
  fun theCacheServesItsHighestPricedAdFirst() {
    startWithInterstitialUnit(-1)
    for (price in listOf(1.5, 3.0, 2.0))
      MediationManager.addLoadedAd(context, "5", AdFormat.I, "ad-$price", 30, "int-1", CrackleAd(price), "")
    assertEquals(listOf(3.0, 2.0, 1.5), AdCache.cachedAds.map { it.crackleAd.eCpm })

    val first = load()
    assertEquals(listOf<Any>(3.0), results.toList())
    assertEquals("ad-3.0", first.cachedAd!!.ad)
    assertEquals(listOf(2.0, 1.5), AdCache.cachedAds.map { it.crackleAd.eCpm })
    load()
    assertEquals(listOf<Any>(2.0), results.toList())
  }

  @Test
  fun aFrequencyCapBlocksTheLoadAfterItsCountWithinTheInterval() {
    startWithInterstitialUnit(2)
    val unit = AdCache.getAdUnitInfo(AdFormat.I, "int-1")
    // Impressions are recorded as a shown ad records them.
    FrequencyCapper.recordImpression(unit.l, unit.b)
    load()
    assert(AdErrors.frequencyCappingReached !in results) { results.toString() }

    FrequencyCapper.recordImpression(unit.l, unit.b)
    load()
    assertSame(AdErrors.frequencyCappingReached, results.single())
  }

  @Test
  fun noFillLoadsOnTheDefaultRequestTtlAskTheirNetworkOnceAndFailOnce() {
    // The SDK keeps the config stored first in the run: the cap the frequency test needs.
    startWithInterstitialUnit(2)
    AdCache.cachedAds.clear()
    StandInGoogleNetwork.noFillAdUnitIds += "/net/int-2_1_C"
    // The second load's request check, made while the first waits for its network, clears the request ids past the TTL.
    CrackleInterstitialAd(context, "int-2").apply { setListener(this@AdCacheTest.listener); loadAd() }
    Thread.sleep(100)
    load("int-2")
    repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
    assertEquals(listOf("/net/int-2_1_C", "/net/int-2_1_C"), StandInGoogleNetwork.requests.toList())
    assertEquals(listOf<Any>(AdErrors.noFill, AdErrors.noFill), results.toList())
  }
}
