/*
 * Runs the RTB adapter end to end under Robolectric. Each test starts the real SDK against a
 * MockWebServer whose dispatcher answers bid requests from the bids map and records tracker hits.
 * Tests then load ads through the SDK's views or through the adapter's load and show calls.
 * Listener callbacks land as strings in events, so assertions check both which callbacks fired and
 * their order. Setup must point ApiClient at the server and store the config before
 * CrackleSdk.initialize reads it. Every wait goes through waitFor, which drives the main looper
 * while the server threads answer.
 */
package tech.jalvalor.s10

import ad.cache.AdCache
import ad.cache.CopyOnWriteListWrapper
import ad.cache.SdkPreferences
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import androidx.datastore.preferences.core.edit
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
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
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.network.ApiClient
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.ShowFullScreenStatic
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

/**
 * ZZS10 as CrackleSdk.initialize creates it from a stored config that lists SSP "10", with the
 * RTB server, its trackers and assets on a loopback server.
 */
@RunWith(RobolectricTestRunner::class)
class RtbAdapterTest {
    /**
     * Started fresh in startSdk for each test; its URLs feed ApiClient, the bids and the VAST
     * markup, so they are valid only between start and shutdown.
     */
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The dispatcher appends from MockWebServer's threads while the test thread reads, hence the
     * copy-on-write lists here and below.
     */
    private val events = CopyOnWriteArrayList<String>()

    /** Bids by RTB ad unit id; a unit without one gets 204, no bid. */
    private val bids = ConcurrentHashMap<String, String>()
    /**
     * Each parsed bid request body, in arrival order; tests use single() to prove exactly one
     * request went out, or size to count them.
     */
    private val bidRequests = CopyOnWriteArrayList<JSONObject>()

    /** The tracker and asset paths hit, all under /t/. */
    private val hits = CopyOnWriteArrayList<String>()

    /**
     * Interstitial and rewarded callbacks; the price is recorded, so a bid of 2.5 shows up as
     * "loaded 2.5".
     */
    private val listener = object : CrackleAdListener {
        override fun onAdLoaded(price: Double) { events += "loaded $price" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.code}" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdFailedToShow(adsError: AdsError) { events += "show failed" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDismissed() { events += "dismissed" }
    }

    /**
     * Banner callbacks, recorded without the price so loadBanner can expect exactly ["loaded"].
     */
    private val viewListener = object : CrackleAdViewAdListener {
        override fun onAdLoaded(price: Double) { events += "loaded" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.code}" }
        override fun onAdClicked() { events += "clicked" }
    }

    @Before
    fun startSdk() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // Trackers and assets get an empty 200 and are only recorded.
                if (path.startsWith("/t/")) {
                    hits += path
                    return MockResponse()
                }
                // Any path other than the bid endpoint gets 404, so an unexpected call cannot turn
                // into a bid.
                if (path != "/rtb/bid") return MockResponse().setResponseCode(404)
                val body = JSONObject(request.body.readUtf8())
                bidRequests += body
                // The reply is looked up by the request's adUnitId. After serveBid("rtb-inter",
                // ...), a request for "rtb-inter" gets that JSON. An unknown unit such as
                // "rtb-none" gets 204, which the no-bid test expects as "failed 204".
                return bids[body.getString("adUnitId")]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(204)
            }
        }
        server.start()
        // Set before initialize so the SDK's config and bid calls reach the loopback server.
        ApiClient.baseUrl = server.url("/").toString()
        storeConfig()
        CrackleSdk.initialize(app) {}
        // Blocks until the adapter for "10" is registered as initialized; adapter() and every test
        // rely on this.
        waitFor { AdCache.initializedSsps.containsKey("10") }
        // Cleared after start so the single { it.ssp == "10" } lookups only see ads the current
        // test loaded.
        AdCache.cachedAds.clear()
    }

    @After
    fun stop() {
        // Reset so ApiClient no longer points at this test's shut-down server.
        ApiClient.baseUrl = null
        server.shutdown()
    }

    /** The SDK's stored config, as its server sent it: SSP "10" and a banner and an MREC unit served by it. */
    private fun storeConfig() {
        fun unit(format: AdFormat, id: String) =
            AdUnitInfo(a = format.type, b = id, h = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf("10"))), l = -1, t = 1)
        val config = SdkConfig(
            b = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf(unit(AdFormat.B(), "rtb-banner"), unit(AdFormat.RB, "rtb-mrec")))),
            d = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf("10"))),
        )
        // DataStore's edit suspends; runBlocking makes the write finish before
        // CrackleSdk.initialize reads the stored config.
        runBlocking {
            with(SdkPreferences) {
                app.dataStore.edit { it[adUnitsKey] = json.encodeToString(SdkConfig.serializer(), config) }
            }
        }
    }

    /**
     * Throws if the SDK never registered an adapter for "10".
     */
    private fun adapter(): SSP = AdCache.sspClassExist["10"]!!

    private fun waitFor(condition: () -> Boolean) {
        // Up to 500 rounds, each running the main-thread work due now and then sleeping 10 ms.
        // That gives roughly five seconds of real time before the failure that dumps events and
        // hits. idle runs queued work without moving the looper's clock.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out; events: $events, hits: $hits")
    }

    /**
     * Direct WebView children only; used to check that the banner rendered into one WebView or,
     * after destroy, into none.
     */
    private fun CrackleRtbBannerView.webViews() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<WebView>()

    private fun url(path: String) = server.url(path).toString()

    /**
     * Stores the bid JSON for a unit; every tracker in it points at a /t/ path, so hits shows
     * which ones fired.
     */
    private fun serveBid(unit: String, adm: String, price: Double = 2.5) {
        bids[unit] = JSONObject().put("adm", adm).put("price", price).put("cur", "USD").put("demandPartner", "dsp")
            .put("impressionTracker", url("/t/bid-impression")).put("clickTracker", url("/t/bid-click")).put("viewabilityUrl", url("/t/bid-view"))
            .put("rewardedUrl", url("/t/reward")).toString()
    }

    /**
     * A VAST 4.0 inline ad with a 20 s linear creative. Its impression, start, complete and media
     * URLs all sit under /t/; the click-through host is not served.
     */
    private fun vast() = "<VAST version=\"4.0\"><Ad id=\"a1\"><InLine><AdTitle>t</AdTitle>" +
        "<Impression><![CDATA[" + url("/t/impression") + "]]></Impression>" +
        "<Creatives><Creative><Linear><Duration>00:00:20</Duration><TrackingEvents>" +
        "<Tracking event=\"start\"><![CDATA[" + url("/t/start") + "]]></Tracking>" +
        "<Tracking event=\"complete\"><![CDATA[" + url("/t/complete") + "]]></Tracking></TrackingEvents>" +
        "<VideoClicks><ClickThrough><![CDATA[https://advertiser.example/]]></ClickThrough></VideoClicks>" +
        "<MediaFiles><MediaFile type=\"video/mp4\" bitrate=\"800\"><![CDATA[" + url("/t/video.mp4") +
        "]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"

    @Test
    fun sdkCreatesOneRtbAdapterAndInitializesIt() {
        // The adapter must be one shared object across ZZS10.instance, the class registry and the
        // initialized registry.
        assertSame(ZZS10.instance, adapter())
        assertSame(adapter(), AdCache.initializedSsps["10"])
        assertTrue(CrackleRtbSdk.initComplete.get())
    }

    /** Loads a banner through the SDK's own banner view, on screen in an activity, as a publisher does. */
    private fun loadBanner(size: AdSize, unit: String): CrackleRtbBannerView {
        // setup() drives the activity to resumed, so the ad view is attached and on screen.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adView = CrackleAdView(activity)
        activity.setContentView(adView)
        adView.setAdSizes(size)
        adView.setAdUnit(unit)
        adView.setListener(viewListener)
        adView.loadAd()
        // Waits for the first callback and then demands it be the only one, so a failure or a
        // second callback fails the test.
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        // The SDK places its RTB banner view as the ad view's first child.
        return adView.getChildAt(0) as CrackleRtbBannerView
    }

    @Test
    fun htmlBannerLoadsThroughTheAdViewShowsAndHitsItsTrackers() {
        val html = "<html><body><a href=\"https://advertiser.example/\">ad</a></body></html>"
        // The request for unit "rtb-banner" carries the id "rtb-banner_1_J", so the bid is stored
        // under that id, not under the plain unit id.
        serveBid("rtb-banner_1_J", html)
        val banner = loadBanner(AdSize.BANNER, "rtb-banner")
        // AdSize.BANNER sends two sizes in the request's ext, 320x50 and then 300x50.
        assertEquals("[{\"w\":320,\"h\":50},{\"w\":300,\"h\":50}]", bidRequests.single().getJSONObject("ext").getJSONArray("sizes").toString())

        // The banner view is in the ad view, its markup in a WebView; on screen it counts its impression.
        val web = banner.getChildAt(0) as WebView
        assertEquals(html, shadowOf(web).lastLoadDataWithBaseURL.data)
        waitFor { "/t/bid-impression" in hits }
        // Simulates a tap on the creative's link; the click tracker and the clicked callback must
        // follow.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://advertiser.example/")
        waitFor { "/t/bid-click" in hits }
        assertEquals(listOf("loaded", "clicked"), events)

        // Destroying the SDK's view hands the banner to ZZS10, which destroys it.
        (banner.parent as CrackleAdView).destroy()
        // The WebView removal is awaited rather than checked right after destroy.
        waitFor { banner.webViews().isEmpty() }
    }

    @Test
    fun aShownBannerLoadedAgainRendersTheNewBidInPlace() {
        serveBid("rtb-solo", "<html><body>first</body></html>")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = CrackleRtbBannerView(activity).apply { adUnit = "rtb-solo"; adSizes = listOf(AdSize.BANNER) }
        activity.setContentView(banner)
        banner.loadAndShowAd(0)
        waitFor { "/t/bid-impression" in hits }
        serveBid("rtb-solo", "<html><body>second</body></html>")
        // A second load on the same shown view fetches the new bid. The impression count reaching
        // 2, with a single WebView holding the second markup, shows the new bid replaced the first
        // in place rather than adding a view.
        banner.loadAndShowAd(0)
        waitFor { hits.count { it == "/t/bid-impression" } == 2 }
        assertEquals("<html><body>second</body></html>", shadowOf(banner.webViews().single()).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun vastMrecLoadsThroughTheAdViewPlaysAndHitsItsTrackers() {
        // Same _1_J request id as the banner; because the markup is VAST, the banner view hosts a
        // CrackleRtbMrecVideo instead of a WebView.
        serveBid("rtb-mrec_1_J", vast())
        val banner = loadBanner(AdSize.RECTANGLE, "rtb-mrec")
        // AdSize.RECTANGLE puts 300x250 first in the requested sizes.
        assertEquals("{\"w\":300,\"h\":250}", bidRequests.single().getJSONObject("ext").getJSONArray("sizes").get(0).toString())

        // On screen the MREC builds its player page; the page reports the video's start and impression.
        val mrec = banner.getChildAt(0) as CrackleRtbMrecVideo
        waitFor { mrec.getChildAt(0) is WebView }
        // The player page's bridge calls are made directly, since Robolectric's WebView runs no
        // page script.
        mrec.trackStart(20.0)
        mrec.trackImpression()
        // Both the VAST trackers and the bid's own impression tracker must fire.
        waitFor { hits.containsAll(listOf("/t/start", "/t/impression", "/t/bid-impression")) }
    }

    @Test
    fun interstitialLoadsIntoTheCacheAndShows() {
        serveBid("rtb-inter", "<html><body>ad</body></html>")
        adapter().loadInterstitialAd(app, "rtb-inter", listener, { events += "impression" }, { events += "paid $it" },
            0.5, "", emptyMap(), 3000, Bundle(), 0, "s1")
        waitFor { events.isNotEmpty() }
        // The paid callback fires before loaded, with the 2.5 bid price divided by 1000, giving
        // 0.0025.
        assertEquals(listOf("paid 0.0025", "loaded 2.5"), events)
        // Loading stores the ad in the shared cache tagged with SSP "10" and format I; the show
        // call below takes it from there.
        val cached = AdCache.cachedAds.single { it.ssp == "10" }
        assertEquals(AdFormat.I, cached.adFormat)
        assertTrue(cached.ad is CrackleRtbInterstitialAd)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        adapter().showInterstitialAd(activity, cached.ad, listener, { events += "impression" }, { events += "paid $it" }, 0)
        // Showing starts a full-screen activity. Robolectric only records the intent, so the test
        // builds the activity from it by hand.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(ShowFullScreenStatic::class.java, shadowOf(activity).nextStartedActivity).setup()
        waitFor { "/t/bid-impression" in hits }
        // Finishing and then running the lifecycle to destroy stands in for the user closing the
        // screen, which must yield dismissed.
        screen.get().finish()
        screen.pause().stop().destroy()
        waitFor { "dismissed" in events }
        assertEquals(listOf("paid 0.0025", "loaded 2.5", "displayed", "impression", "dismissed"), events)
        // Closed before its 2 s viewability call: no view tracker after the close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A real-time sleep lets any tracker request still in flight reach the server before the
        // absence check.
        Thread.sleep(500)
        assertTrue("/t/bid-view" !in hits)
    }

    @Test
    fun rewardedVastLoadsIntoTheCacheShowsAndRewards() {
        serveBid("rtb-rewarded", vast())
        adapter().loadRewardedAd(app, "rtb-rewarded", listener, { events += "impression" }, { events += "paid $it" },
            0.5, "", emptyMap(), 3000, Bundle(), 0, "s1")
        waitFor { events.isNotEmpty() }
        val cached = AdCache.cachedAds.single { it.ssp == "10" }
        assertEquals(AdFormat.R, cached.adFormat)
        assertTrue(cached.ad is CrackleRtbRewardedAd)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        adapter().showRewardedAd(activity, cached.ad, listener, { events += "reward ${it.amount}" }, { events += "impression" },
            { events += "paid $it" }, 0)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // Only created, not resumed; the bridge calls below drive the player instead of a page.
        val player = Robolectric.buildActivity(ShowFullScreenVideo::class.java, shadowOf(activity).nextStartedActivity).create().get()
        // What the player page calls through its "android" bridge as the video plays and is left
        player.trackStart(20.0)
        player.trackImpression()
        player.trackCompleteVideo()
        // Skipping after completion closes the player. The reward is reported before dismissed,
        // and /t/reward is hit.
        player.handleClickSkip()
        waitFor { "dismissed" in events && "/t/reward" in hits && "/t/complete" in hits }
        assertEquals(listOf("paid 0.0025", "loaded 2.5", "displayed", "impression", "reward 1", "dismissed"), events)
        assertTrue(hits.containsAll(listOf("/t/start", "/t/impression")))
    }

    @Test
    fun rewardedBidWithEmptyMarkupFailsToShowAndGrantsNoReward() {
        // Empty adm: the load still succeeds and is cached, so only the show can fail.
        serveBid("rtb-rewarded", "")
        adapter().loadRewardedAd(app, "rtb-rewarded", listener, { events += "impression" }, { events += "paid $it" },
            0.5, "", emptyMap(), 3000, Bundle(), 0, "s1")
        waitFor { events.isNotEmpty() }
        val cached = AdCache.cachedAds.single { it.ssp == "10" }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        adapter().showRewardedAd(activity, cached.ad, listener, { events += "reward ${it.amount}" }, { events += "impression" },
            { events += "paid $it" }, 0)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // The screen reports the empty markup and finishes; destroying it must not count as a close.
        Robolectric.buildActivity(ShowFullScreenStatic::class.java, shadowOf(activity).nextStartedActivity).setup().destroy()
        waitFor { "show failed" in events }
        // The sleep and idle give any late dismissed or reward callback time to arrive before the
        // list must hold exactly one show failure.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("paid 0.0025", "loaded 2.5", "show failed"), events)
        assertTrue("/t/reward" !in hits)
    }

    @Test
    fun noBidOnTheRewardedUnitAndItsAddOnFailsTheLoadOnce() {
        // The map adds a second unit, "rtb-none-2", for AdFormat.I. Neither unit has a bid, so
        // both requests get 204.
        adapter().loadRewardedAd(app, "rtb-none", listener, {}, {}, 0.5, "", mapOf(AdFormat.I to "rtb-none-2"), 3000,
            Bundle(), 0, "s1")
        // Both requests must have gone out before the outcome is checked.
        waitFor { bidRequests.size == 2 && events.isNotEmpty() }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // Two no-bids must yield a single failed callback and nothing cached.
        assertEquals(listOf("failed 204"), events)
        assertTrue(AdCache.cachedAds.none { it.ssp == "10" })
    }
}
