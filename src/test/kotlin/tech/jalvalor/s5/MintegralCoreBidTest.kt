/*
 * Writes an SdkConfig to SdkPreferences' data store so that CrackleSdk.initialize starts the SDK
 * with SSPs "5" and "12" and a set of bidding units. The public ad classes (CrackleAdLoader,
 * CrackleAdView, the full-screen ads) are then loaded through the SDK's core.
 * StandInMintegralNetwork.requests records the unit ids the network was asked for. The tests check
 * that both the bid and the load used the unit's own placement "u-id", and that the ad loads and
 * shows. startSdkFromStoredConfig clears the cache and the request log after initialize, so each
 * test sees only its own traffic.
 */
package tech.jalvalor.s5

import ad.cache.AdCache
import ad.cache.CopyOnWriteListWrapper
import ad.cache.SdkPreferences
import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import com.blockpuzzle.wood.jewel.jigsaw.game.R
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.StandInMintegralNetwork
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * In-app bids of ZZS5 (Mintegral bidding) through the SDK's core, started by CrackleSdk.initialize
 * from a stored config whose units bid: the bid's ad loads from the network placement it was made
 * for ("plc~unit"), not from the SDK's ad unit.
 */
@RunWith(RobolectricTestRunner::class)
class MintegralCoreBidTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Thread-safe list, because callbacks append to it while the polling loop reads it.
     */
    private val events = CopyOnWriteArrayList<String>()

    private val listener = object : CrackleAdListener {
        override fun onAdLoaded(price: Double) { events += "loaded" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.code}" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdFailedToShow(adsError: AdsError) { events += "show failed" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDismissed() { events += "dismissed" }
    }

    private val viewListener = object : CrackleAdViewAdListener {
        override fun onAdLoaded(price: Double) { events += "loaded" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.code}" }
        override fun onAdClicked() { events += "clicked" }
    }

    /**
     * A bidding unit served by SSP 5 with its Mintegral placement "p-[id]~u-[id]", and by SSP 12 when [waterfall] is set;
     * at t = 2 the bid's callback loads it.
     */
    private fun unit(format: AdFormat, id: String, waterfall: Boolean = false, t: Int = 1) = AdUnitInfo(
        a = format.type, b = id, e = "p-$id~u-$id", f = 1.5, l = -1, t = t,
        h = CopyOnWriteListWrapper(CopyOnWriteArrayList(if (waterfall) listOf("5", "12") else listOf("5"))),
        af = if (waterfall) "p12-$id~u12-$id" else "", ag = 1000, ac = 1
    )

    @Before
    fun startSdkFromStoredConfig() {
        // The config lists SSPs "5" and "12" and nine units covering native, banner, interstitial,
        // rewarded, app-open, rewarded interstitial and unified formats.
        val config = SdkConfig(
            j = "s5=mintegral-app-key",
            d = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf("5", "12"))),
            b = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf(
                unit(AdFormat.N, "native"), unit(AdFormat.B(), "banner"), unit(AdFormat.I, "inter"),
                unit(AdFormat.R, "rewarded"), unit(AdFormat.I, "mixed", waterfall = true), unit(AdFormat.AO, "open"),
                unit(AdFormat.R, "rewarded2", t = 2), unit(AdFormat.RI, "ri2", t = 2), unit(AdFormat.U(), "unified2", t = 2)
            )))
        )
        // The config is written before initialize so that initialize reads it from the data store.
        runBlocking {
            with(SdkPreferences) { app.dataStore.edit { it[adUnitsKey] = json.encodeToString(SdkConfig.serializer(), config) } }
        }
        CrackleSdk.initialize(app) {}
        // Waits until both SSPs are initialized before clearing state; clearing earlier could let
        // startup entries appear afterwards.
        waitFor { AdCache.initializedSsps.keys.containsAll(listOf("5", "12")) }
        AdCache.cachedAds.clear()
        StandInMintegralNetwork.requests.clear()
        StandInMintegralNetwork.noFillUnitIds.clear()
        // A bid of 2.5 is above every unit's floor of 1.5.
        StandInMintegralNetwork.bidPrice = "2.5"
    }

    /**
     * Up to 500 rounds of about 20 ms each, about 10 seconds in all. On timeout it throws with
     * both the events and the network requests.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out; events: $events, requests: ${StandInMintegralNetwork.requests}")
    }

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private val rewardListener = object : CrackleUserRewardListener {
        override fun onUserRewarded(reward: CrackleReward) { events += "reward" }
    }

    /** Loads [id]'s full-screen ad from its bid's placement, shows it and waits until it is closed, and rewarded when [rewarded]. */
    private fun loadsFromItsPlacementAndShows(id: String, load: () -> Unit, rewarded: Boolean = false, show: () -> Unit) {
        events.clear()
        StandInMintegralNetwork.requests.clear()
        load()
        waitFor { events.isNotEmpty() }
        bidLoadedFromItsPlacement(id)
        show()
        waitFor { "dismissed" in events && (!rewarded || "reward" in events) }
        // For rewarded ads only the first two events are fixed, because the reward's place
        // relative to dismissed is not asserted.
        if (rewarded) assertEquals(listOf("loaded", "displayed"), events.take(2))
        else assertEquals(listOf("loaded", "displayed", "dismissed"), events)
    }

    /** The network was asked for a bid on the unit's own placement, then loaded that bid from it. */
    private fun bidLoadedFromItsPlacement(id: String) = assertEquals(listOf("u-$id", "u-$id"), StandInMintegralNetwork.requests)

    @Test
    fun nativeBidLoadsFromItsPlacementAndShows() {
        var native: CrackleNativeAd? = null
        // The native ad arrives through forNativeAd; loading stops being awaited once it is set.
        CrackleAdLoader.Builder(app, "native").forNativeAd { native = it as CrackleNativeAd }
            .withCrackleListener(viewListener).build().loadAd()
        waitFor { native != null }
        bidLoadedFromItsPlacement("native")
        val binder = CrackleNativeAdViewBinder.Builder(R.layout.native_ad_layout)
            .setHeadlineTextViewId(R.id.nativeAdTitle).setCallToActionButtonId(R.id.nativeAdCta).build()
        // The native view is built by the initialized SSP 5 adapter with a binder that sets only
        // the headline and the call-to-action.
        val view = AdCache.initializedSsps["5"]!!.showNativeAd(activity(), native!!, binder)
        // The headline shows "Ad " followed by the unit id the ad was loaded from.
        assertEquals("Ad u-native", view.findViewById<TextView>(R.id.nativeAdTitle).text.toString())
    }

    @Test
    fun bannerBidLoadsFromItsPlacementAndShows() {
        val activity = activity()
        // A BANNER-sized view for unit "banner", attached to the activity before loading.
        val adView = CrackleAdView(activity).apply { setAdSizes(AdSize.BANNER); setAdUnit("banner"); setListener(viewListener) }
        activity.setContentView(adView)
        adView.loadAd()
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        bidLoadedFromItsPlacement("banner")
        // The loaded banner must place an MBBannerView somewhere inside the view tree.
        assertTrue(adView.shows())
    }

    /**
     * Searches children depth-first for an MBBannerView at any nesting level.
     */
    private fun ViewGroup.shows(): Boolean = (0 until childCount).map { getChildAt(it) }.any { it is MBBannerView || it is ViewGroup && it.shows() }

    @Test
    fun interstitialBidLoadsFromItsPlacementAndShows() {
        val activity = activity()
        val ad = CrackleInterstitialAd(activity, "inter").apply { setListener(this@MintegralCoreBidTest.listener) }
        // ad::loadAd and the show lambda let the shared helper drive this ad type.
        loadsFromItsPlacementAndShows("inter", ad::loadAd) { ad.showAd(activity) }
    }

    @Test
    fun rewardedBidLoadsFromItsPlacementShowsAndRewards() {
        val activity = activity()
        val ad = CrackleRewardedAd(activity, "rewarded").apply {
            setListener(this@MintegralCoreBidTest.listener); setRewardedListener(this@MintegralCoreBidTest.rewardListener)
        }
        loadsFromItsPlacementAndShows("rewarded", ad::loadAd, rewarded = true) { ad.showAd(activity) }
    }

    @Test
    fun appOpenBidLoadsFromItsPlacementAndShows() {
        val activity = activity()
        val ad = CrackleAppOpenAd(activity, "open").apply { setListener(this@MintegralCoreBidTest.listener) }
        loadsFromItsPlacementAndShows("open", ad::loadAd) { ad.showAd(activity) }
    }

    @Test
    fun rewardedAndRewardedInterstitialLoadedFromTheBidsCallbackShowAndReward() {
        val activity = activity()
        val rewarded = CrackleRewardedAd(activity, "rewarded2").apply {
            setListener(this@MintegralCoreBidTest.listener); setRewardedListener(this@MintegralCoreBidTest.rewardListener)
        }
        // Units with t = 2 load from the bid's callback; the same helper checks their requests and
        // events.
        loadsFromItsPlacementAndShows("rewarded2", rewarded::loadAd, rewarded = true) { rewarded.showAd(activity) }
        val ri = CrackleRewardedInterstitialAd(activity, "ri2").apply {
            setListener(this@MintegralCoreBidTest.listener); setRewardedListener(this@MintegralCoreBidTest.rewardListener)
        }
        // Runs after the rewarded ad, and the helper clears events and requests again, so each ad
        // is checked on its own.
        loadsFromItsPlacementAndShows("ri2", ri::loadAd, rewarded = true) { ri.showAd(activity) }
    }

    @Test
    fun unifiedAdLoadedFromTheBidsCallbackShows() {
        val activity = activity()
        var adView: CrackleAdView? = null
        // The loader offers both native and banner outcomes; here the banner view must win, and no
        // "native" event may appear.
        CrackleAdLoader.Builder(activity, "unified2").forNativeAd { events += "native" }.forCrackleAdView({ adView = it }, AdSize.BANNER)
            .withCrackleListener(viewListener).build().loadAd()
        waitFor { adView != null }
        // Only "loaded" may have been logged; a "native" event would mean the native path was
        // taken.
        assertEquals(listOf("loaded"), events)
        bidLoadedFromItsPlacement("unified2")
        activity.setContentView(adView)
        assertTrue(adView!!.shows())
    }

    @Test
    fun aNativeUnitWithoutABidFailsOnce() {
        // Marks the native unit's placement as unfilled, so the bid fails.
        StandInMintegralNetwork.noFillUnitIds.add("u-native")
        CrackleAdLoader.Builder(app, "native").forNativeAd { events += "native" }
            .withCrackleListener(viewListener).build().loadAd()
        waitFor { events.isNotEmpty() }
        // Waits three more seconds and idles the looper again, so a late retry or a second
        // callback would still show up before the counts are checked.
        Thread.sleep(3000)
        shadowOf(Looper.getMainLooper()).idle()
        // Only the bid request was made; no load was attempted.
        assertEquals(listOf("u-native"), StandInMintegralNetwork.requests)
        assertEquals(1, events.count { it.startsWith("failed") })
        // The single failure is the only event at all.
        assertEquals(1, events.size)
    }

    @Test
    fun theWaterfallSspAboveABidLoadsItsOwnFloorUnit() {
        // SSP 5 bids below SSP 12's floor of 1.5, so SSP 12 loads first, beside SSP 5's bid.
        StandInMintegralNetwork.bidPrice = "0.5"
        // Unit "mixed" has SSP 5 bidding at 0.5 and SSP 12 with its waterfall floor of 1.5.
        CrackleInterstitialAd(activity(), "mixed").apply { setListener(this@MintegralCoreBidTest.listener); loadAd() }
        waitFor { events.isNotEmpty() }
        // One load event; the test does not check which SSP supplied it.
        assertEquals(listOf("loaded"), events)
        // The bid on "u-mixed" is asked for first, then SSP 12 loads its own unit "u12-mixed".
        assertEquals(listOf("u-mixed", "u12-mixed"), StandInMintegralNetwork.requests)
    }
}
