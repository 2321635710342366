/*
 * Runs the Google adapters that the SDK registers under the names "14" and "18" through the SSP
 * interface. StandInGoogleNetwork decides fill and ad sources, and a local MockWebServer answers
 * every backend request with 404. startSdk points ApiClient at that server before
 * CrackleSdk.initialize, then empties AdCache.cachedAds. Each test loads an ad, pumps the main
 * looper until an awaited event appears, and checks the exact event sequence and the AdCache
 * entry. Listener callbacks append short strings to the shared events list. stop clears the static
 * network sets and the config key so the next test starts empty.
 */
package tech.jalvalor.s14

import ad.cache.AdCache
import ad.cache.CacheAd
import ad.cache.GamParameters
import ad.cache.TEST_CONFIG_KEY
import ad.cache.encryptedAnswer
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.StandInGoogleNetwork
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.network.ApiClient
import tech.jalvalor.core_sdk.ssp.SSP

/** The Google adapter as the SDK creates it from its adapter list and calls its SSP API, served by the Google stand-in. */
@RunWith(RobolectricTestRunner::class)
class GoogleAdapterTest {
    /**
     * Local backend for the SDK; started in startSdk and shut down in stop, so each test gets a
     * fresh port.
     */
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Ordered log of callback strings; assertions compare whole lists, so an extra, missing or
     * reordered callback fails the test.
     */
    private val events = mutableListOf<String>()

    /**
     * Each callback appends one string; onAdLoaded includes the price, so loading at 1.5 must
     * produce exactly "loaded 1.5".
     */
    private val listener = object : CrackleAdListener {
        override fun onAdLoaded(price: Double) { events += "loaded $price" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.code}" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdFailedToShow(adsError: AdsError) { events += "show failed" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDismissed() { events += "dismissed" }
    }

    @Before
    fun startSdk() {
        // The dispatcher is set before start, so every request, including those made during
        // initialize, gets a 404 response.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404)
        }
        server.start()
        // Must run before CrackleSdk.initialize so the SDK's first requests already go to the
        // local server.
        ApiClient.baseUrl = server.url("/").toString()
        CrackleSdk.initialize(app) {}
        // The SDK's singletons outlive a test in Robolectric's class loader.
        AdCache.cachedAds.clear()
    }

    @After
    fun stop() {
        // These sets are static and outlive a test, so a no-fill unit or ad source added by one
        // test would otherwise affect the next.
        StandInGoogleNetwork.noFillAdUnitIds.clear()
        StandInGoogleNetwork.adSources.clear()
        // Reset because only anAdResponseCarryingTheSdkCredentialsSetsTheGamParameters sets a key,
        // and it would otherwise stay set for later tests.
        ApiClient.configKey = null
        server.shutdown()
    }

    /**
     * The adapter instance the SDK created under the name "14"; the !! fails the test at once when
     * initialize did not create it.
     */
    private fun adapter(): SSP = AdCache.sspClassExist["14"]!!

    /**
     * Polls up to 200 rounds of about 10 ms each, idling the main looper so posted callbacks run.
     * It returns as soon as any event starts with what. On timeout it returns silently, and the
     * following assertion reports the failure.
     */
    private fun waitFor(what: String) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (events.any { it.startsWith(what) }) return
            Thread.sleep(10)
        }
    }

    /**
     * Loads at price 1.5 with an empty payload and no add-on units; the 1.5 comes back as "loaded
     * 1.5".
     */
    private fun loadInterstitial(unit: String) = adapter().loadInterstitialAd(
        app, unit, listener, { events += "impression" }, { events += "paid $it" },
        1.5, "", emptyMap(), 0, Bundle(), 0, "s1"
    )

    @Test
    fun sdkCreatesGoogleAdaptersByVersionAndInitializesThem() {
        // The stand-in reports Google SDK 23.0.0: ZZS14 and ZZS18 are for <= 23.3.0, ZZS17 for later ones.
        assertTrue(adapter() is ZZS14)
        // initialize also records the adapter as initialized under the same name.
        assertTrue(AdCache.initializedSsps.containsKey("14"))
        // With the reported version 23.0.0, no adapter is created under "17".
        assertTrue(!AdCache.sspClassExist.containsKey("17"))
        // Reads the counter first so the check counts only this init call, whatever earlier tests
        // did.
        val before = MobileAds.initializeCalls
        adapter().init(app, "", "", 0, "crackle-id") { events += "initialized" }
        waitFor("initialized")
        assertEquals(listOf("initialized"), events)
        // The MobileAds call can land after the init callback has fired, so this waits up to about
        // a second for the counter to move.
        repeat(100) { if (MobileAds.initializeCalls == before) Thread.sleep(10) }
        assertEquals(before + 1, MobileAds.initializeCalls)
    }

    @Test
    fun interstitialLoadsIntoTheCacheAndShows() {
        // Uses a unit that StandInGoogleNetwork fills.
        loadInterstitial("gam-interstitial")
        waitFor("loaded")
        assertEquals(listOf("loaded 1.5"), events)
        // single also fails if a previous load left a second entry for "14"; startSdk's clear
        // prevents that.
        val cached = AdCache.cachedAds.single { it.ssp == "14" }
        assertEquals(AdFormat.I, cached.adFormat)
        assertTrue(cached.ad is AdManagerInterstitialAd)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Showing takes the cached ad object itself, not the unit id.
        adapter().showInterstitialAd(activity, cached.ad, listener, { events += "impression" }, { events += "paid $it" }, 0)
        waitFor("dismissed")
        // Expected order: displayed, then impression, then the paid value, then dismissed; each
        // callback fires exactly once.
        assertEquals(listOf("loaded 1.5", "displayed", "impression", "paid 0.001", "dismissed"), events)
    }

    @Test
    fun anAdResponseCarryingTheSdkCredentialsSetsTheGamParameters() {
        // Set so the SDK can read the encrypted answer carried in the ad response.
        ApiClient.configKey = TEST_CONFIG_KEY
        // Adds an ad source entry named "Crackle" whose third element is the encrypted JSON answer
        // with a and b both false.
        StandInGoogleNetwork.adSources += arrayOf("Crackle", "abc", encryptedAnswer("""{"a":false,"b":false}"""))
        loadInterstitial("gam-interstitial")
        waitFor("loaded")
        // The parameters are updated after the load event, so this waits up to about 2 seconds for
        // them to leave their default value.
        repeat(200) { if (AdCache.gamParameters == GamParameters()) Thread.sleep(10) }
        // Both fields must end up false, as the answer carried them.
        assertEquals(GamParameters(initializeSdk = false, forceRefresh = false), AdCache.gamParameters)
    }

    @Test
    fun zzs18InterstitialLoadsIntoTheCacheAndShows() {
        // The "18" adapter is created in the same initialize run as "14".
        val zzs18 = AdCache.sspClassExist["18"]!!
        assertTrue(zzs18 is ZZS18)
        zzs18.loadInterstitialAd(
            app, "gam-interstitial", listener, { events += "impression" }, { events += "paid $it" },
            1.5, "", emptyMap(), 0, Bundle(), 0, "s1"
        )
        waitFor("loaded")
        val cached = AdCache.cachedAds.single { it.ssp == "18" }
        assertEquals(AdFormat.I, cached.adFormat)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        zzs18.showInterstitialAd(activity, cached.ad, listener, { events += "impression" }, { events += "paid $it" }, 0)
        waitFor("dismissed")
        assertEquals(listOf("loaded 1.5", "displayed", "impression", "paid 0.001", "dismissed"), events)
    }

    @Test
    fun rewardedLoadsAndShowGrantsTheReward() {
        // Loads at price 2.0, which is reported back as "loaded 2.0".
        adapter().loadRewardedAd(
            app, "gam-rewarded", listener, { events += "impression" }, { events += "paid $it" },
            2.0, "", emptyMap(), 0, Bundle(), 0, "s1"
        )
        waitFor("loaded")
        val cached = AdCache.cachedAds.single { it.ssp == "14" }
        assertEquals(AdFormat.R, cached.adFormat)
        assertTrue(cached.ad is RewardedAd)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val reward = object : CrackleUserRewardListener {
            override fun onUserRewarded(reward: CrackleReward) { events += "reward ${reward.amount} ${reward.type}" }
        }
        // The reward listener is passed separately from the ad listener.
        adapter().showRewardedAd(activity, cached.ad, listener, reward, { events += "impression" }, { events += "paid $it" }, 0)
        waitFor("dismissed")
        // The reward, amount 1 of type "coins", arrives after the paid value and before dismissed.
        assertEquals(listOf("loaded 2.0", "displayed", "impression", "paid 0.001", "reward 1 coins", "dismissed"), events)
    }

    @Test
    fun bannerLoadsAnAdManagerViewOfTheAskedSizeAndLeavesTheCacheOnImpression() {
        // Captured inside onAdLoaded because the banner's cache entry is removed once an
        // impression is counted; reading it later would find nothing.
        var cached: CacheAd? = null
        val viewListener = object : CrackleAdViewAdListener {
            override fun onAdLoaded(price: Double) {
                events += "loaded $price"
                cached = AdCache.cachedAds.single { it.ssp == "14" }
            }
            override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.code}" }
            override fun onAdClicked() { events += "clicked" }
        }
        // Requests one LB size with no add-on units, at price 0.5.
        adapter().loadBannerAd(
            app, "gam-banner", listOf(AdFormat.LB()), viewListener, { events += "impression" }, { events += "paid $it" },
            0.5, "", emptyMap(), 0, Bundle(), 0, false, "s1", "user"
        )
        // Waits for the paid event, the last one a banner emits here; banners report no displayed
        // or dismissed.
        waitFor("paid")
        assertEquals(listOf("loaded 0.5", "impression", "paid 0.001"), events)
        // For banners the cached ad is a list of views, here one AdManagerAdView.
        val view = (cached!!.ad as List<*>).single() as AdManagerAdView
        assertEquals(100, view.adSize.height)
        // The LB size yields a height of 100 both on the Google view and on the SDK's own ad
        // record.
        assertEquals(100, cached!!.crackleAd.height)
        // Removal can trail the impression, so this waits up to about 2 seconds for the "14" entry
        // to disappear.
        repeat(200) { if (AdCache.cachedAds.any { it.ssp == "14" }) Thread.sleep(10) }
        assertTrue(AdCache.cachedAds.none { it.ssp == "14" })
    }

    @Test
    fun noFillBannerWithANonFsnAddOnFailsOnceOnZzs14AndZzs18() {
        StandInGoogleNetwork.noFillAdUnitIds += "gam-empty"
        val viewListener = object : CrackleAdViewAdListener {
            override fun onAdLoaded(price: Double) { events += "loaded $price" }
            override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.code}" }
            override fun onAdClicked() { events += "clicked" }
        }
        // Banners load only the FSN add-on: the interstitial entry must not hold back the failure.
        for (ssp in listOf("14", "18")) {
            // Cleared per adapter so each one's failure count is checked on its own.
            events.clear()
            // Passes an add-on map with an interstitial unit, which a banner load must not wait
            // on.
            AdCache.sspClassExist[ssp]!!.loadBannerAd(
                app, "gam-empty", listOf(AdFormat.LB()), viewListener, { events += "impression" }, { events += "paid $it" },
                0.5, "", mapOf(AdFormat.I to "gam-i"), 0, Bundle(), 0, false, "s1", "user"
            )
            waitFor("failed")
            // The message names the adapter that failed; exactly one "failed 3" means no duplicate
            // failure.
            assertEquals("ZZS$ssp", listOf("failed 3"), events)
        }
    }

    @Test
    fun noFillFailsTheLoadOnceAndCachesNothing() {
        // Marks the unit as unfilled so the load fails.
        StandInGoogleNetwork.noFillAdUnitIds += "gam-empty"
        loadInterstitial("gam-empty")
        waitFor("failed")
        // The no-fill load reports code 3 once, with no loaded event.
        assertEquals(listOf("failed 3"), events)
        // A failed load leaves no cache entry for "14".
        assertTrue(AdCache.cachedAds.none { it.ssp == "14" })
    }
}
