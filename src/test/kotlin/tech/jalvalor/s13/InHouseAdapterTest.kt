/*
 * Drives the in-house adapter for "13" end to end under Robolectric, with a shadowed WebView.
 * Setup stores a config and server info listing six in-house ads, starts the SDK and waits for the
 * adapter. It then replaces AdCache.serverInfo with this run's ads. Tests load through
 * CrackleAdView, CrackleInterstitialAd and CrackleRewardedAd, or call the adapter directly, and
 * read outcomes from events and from the impression paths in pinged. waitUntil moves the main
 * looper's clock forward in 50 ms steps, so countdowns and delayed work run without real waiting.
 */
package tech.jalvalor.s13

import ad.cache.AdCache
import ad.cache.CopyOnWriteListWrapper
import ad.cache.FrequencyCapper
import ad.cache.SdkPreferences
import ad.cache.SdkPreferences.Companion.dataStore
import ad.cache.saveConfigToPreferences
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import tech.jalvalor.core_sdk.AdSize
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.CrackleFullScreenActivity
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.core.ServerInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.network.ApiClient
import tech.jalvalor.cracklertbsdk.ShowFullScreenStatic
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo
import java.util.concurrent.CopyOnWriteArrayList

/** Robolectric's WebView runs no page: here its DOM is the HTML it was given. */
@Implements(WebView::class)
class LoadedPageWebView : ShadowWebView() {
    /**
     * Records the script through the superclass, then answers the callback with the last HTML
     * given to loadDataWithBaseURL, or an empty string if none. Any script therefore "returns" the
     * page markup.
     */
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        callback?.onReceiveValue(lastLoadDataWithBaseURL?.data ?: "")
    }
}

/**
 * The in-house adapter ZZS13 as the SDK starts it from its adapter list, serving the in-house ads
 * of a stored in-house config through the SDK's banner, interstitial and rewarded ads; creatives
 * and impression URLs on a loopback server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedPageWebView::class])
class InHouseAdapterTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Paths under /imp/, in request order; the banner test expects exactly one hit per shown unit.
     */
    private val pinged = CopyOnWriteArrayList<String>()
    /**
     * The bytes the server returns for /banner.png, so the image banner ends up with a drawable.
     */
    private val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT)
    /**
     * The int-rtb creative; the interstitial test expects it unchanged in the ad_markup extra.
     */
    private val rtbAdm = "<html><body><a href='https://example.org'>in-house rtb</a></body></html>"

    /**
     * The price is dropped here, and failures record both code and message, so the video test can
     * match "failed -1 Internal Error".
     */
    private val listener = object : CrackleAdListener {
        override fun onAdLoaded(price: Double) { events += "loaded" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.code} ${adsError.message}" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdFailedToShow(adsError: AdsError) { events += "show failed" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDismissed() { events += "dismissed" }
    }
    private val viewListener = object : CrackleAdViewAdListener {
        override fun onAdLoaded(price: Double) { events += "loaded" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.code} ${adsError.message}" }
        override fun onAdClicked() { events += "clicked" }
    }

    /** One in-house ad for units starting with [prefix]: shown at most once a minute, mode in l, base URL in m. */
    private fun inHouse(prefix: String, creative: String, mode: String, pageChunks: String = "") = InHouseInfo(
        a = "house-$prefix", b = prefix, c = creative, f = server.url("/imp/$prefix").toString(),
        g = 1, h = 60, i = 0L, j = Long.MAX_VALUE, k = 2.0, l = mode, m = "", n = pageChunks, o = 1
    )

    /**
     * Every unit gets the same values apart from its format and id.
     */
    private fun unit(format: AdFormat, id: String) =
        AdUnitInfo(a = format.type, b = id, h = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf("13"))), f = 1.0, l = -1, v = 3)

    /**
     * Set in setup once the server has started, since each ad's URLs need its port.
     */
    private lateinit var ads: List<InHouseInfo>

    @Before
    fun startSdkWithStoredInHouseConfig() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path ?: ""
                // Only /imp/ requests are recorded; /banner.png gets the image bytes, and every
                // other path gets an empty 200.
                if (path.startsWith("/imp/")) pinged += path
                return if (path == "/banner.png") MockResponse().setBody(Buffer().write(png)) else MockResponse()
            }
        }
        server.start()
        ApiClient.baseUrl = server.url("/").toString()
        // The tests tie the modes as follows: "0" shows the image URL in an ImageView, "1" an HTML
        // body in a WebView, "2" the markup as an RTB ad, and "4" VAST in CrackleRtbMrecVideo.
        ads = listOf(
            inHouse("ban-img", server.url("/banner.png").toString(), "0"),
            inHouse("ban-html", "<body><div id='house'>play now</div></body>", "1", "<div id='house'>~~~play now"),
            inHouse("int-html", "<body><p>in-house page</p></body>", "1", "<p>in-house page</p>"),
            inHouse("int-rtb", rtbAdm, "2"),
            inHouse("rew-html", "<body><p>watch</p></body>", "1", "watch"),
            inHouse("ban-vast", "<VAST version=\"4.0\"><Ad id=\"h\"><InLine><AdTitle>t</AdTitle><Creatives><Creative><Linear>" +
                "<Duration>00:00:10</Duration><MediaFiles><MediaFile type=\"video/mp4\"><![CDATA[" + server.url("/video.mp4") +
                "]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>", "4"),
        )
        // Six units, each with the same id as the prefix of one in-house ad above.
        val config = SdkConfig(
            z = true,
            d = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf("13"))),
            b = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf(
                unit(AdFormat.B(), "ban-img"), unit(AdFormat.B(), "ban-html"), unit(AdFormat.I, "int-html"),
                unit(AdFormat.I, "int-rtb"), unit(AdFormat.R, "rew-html"), unit(AdFormat.B(), "ban-vast")
            )))
        )
        // Written before initialize so the SDK starts from this config and server info; edit
        // suspends, hence runBlocking.
        runBlocking {
            app.dataStore.edit {
                saveConfigToPreferences(config, it)
                it[SdkPreferences.serverInfoKey] = SdkPreferences.json.encodeToString(
                    ServerInfo.serializer(),
                    ServerInfo(Long.MAX_VALUE, CopyOnWriteListWrapper(CopyOnWriteArrayList(ads)), Long.MAX_VALUE)
                )
            }
        }
        CrackleSdk.initialize(app) {}
        // The SDK's singletons outlive a test in Robolectric's class loader: this test's ads replace the first start's.
        AdCache.cachedAds.clear()
        // Waits for the adapter and for server info with a non-empty payload, so the assignment
        // below lands after the SDK has loaded its own.
        waitUntil { AdCache.initializedSsps.containsKey("13") && AdCache.serverInfo.signedPayload.backing.isNotEmpty() }
        AdCache.serverInfo = ServerInfo(Long.MAX_VALUE, CopyOnWriteListWrapper(CopyOnWriteArrayList(ads)), Long.MAX_VALUE)
        // As SdkInitTask marks it when the remote settings carry in-house ads.
        AdCache.inHouseReady = true
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Up to 300 rounds, each moving the main looper 50 ms forward and sleeping 20 ms, about 15 s
     * of looper time. On timeout it returns quietly, and the next assertion reports the failure.
     */
    private fun waitUntil(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * Matches by prefix, so "failed" also matches "failed -1 Internal Error".
     */
    private fun waitFor(event: String) = waitUntil { events.any { it.startsWith(event) } }

    /**
     * Searches depth-first in child order and returns the first match. A match nested inside an
     * earlier child beats a later direct child.
     */
    private fun <T : View> ViewGroup.find(type: Class<T>): T? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (type.isInstance(child)) return type.cast(child)
            if (child is ViewGroup) child.find(type)?.let { return it }
        }
        return null
    }

    @Test
    fun bannerUnitsShowTheImageAndTheHtmlCreativeAndPingTheirImpressionOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // One activity, a new ad view per unit; setContentView swaps the earlier banner out.
        for ((unitId, creative) in listOf("ban-img" to ImageView::class.java, "ban-html" to WebView::class.java)) {
            // Cleared per unit so each pass expects its own single loaded callback. pinged is kept
            // across passes, hence the filter by unit id below.
            events.clear()
            val banner = CrackleAdView(activity).apply { setAdSizes(AdSize.BANNER); setAdUnit(unitId); setListener(viewListener) }
            activity.setContentView(banner)
            banner.loadAd()
            waitFor("loaded")
            assertEquals(listOf("loaded"), events)
            val shown = banner.find(creative)!!
            // Only the image unit checks its drawable, which needs the /banner.png bytes to have
            // loaded.
            if (shown is ImageView) assertTrue(shown.drawable != null)
            waitUntil { pinged.contains("/imp/$unitId") }
            assertEquals(listOf("/imp/$unitId"), pinged.filter { it.endsWith(unitId) })
            // The impression counts against the ad's cap of one a minute.
            assertTrue(FrequencyCapper.isInHouseCapped(ads.single { it.b == unitId }))
        }
    }

    @Test
    fun vastBannerPlaysInTheRtbMrecVideo() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = CrackleAdView(activity).apply { setAdSizes(AdSize.BANNER); setAdUnit("ban-vast"); setListener(viewListener) }
        activity.setContentView(banner)
        banner.loadAd()
        waitFor("loaded")
        assertEquals(listOf("loaded"), events)
        // Found anywhere under the ad view, not only as a direct child.
        assertTrue(banner.find(CrackleRtbMrecVideo::class.java) != null)
    }

    @Test
    fun interstitialShowsTheHtmlCreativeInTheFullScreenActivityAndTheAdmAsAnRtbAd() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The qualified this picks the test's listener inside apply, where an unqualified name
        // could resolve on the ad first.
        val html = CrackleInterstitialAd(activity, "int-html").apply { setListener(this@InHouseAdapterTest.listener); loadAd() }
        waitFor("loaded")
        html.showAd(activity)
        // Robolectric only records the started activity, so the test builds it from the intent.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CrackleFullScreenActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(CrackleFullScreenActivity::class.java, intent).setup().get()
        val page = (screen.findViewById<ViewGroup>(android.R.id.content)).find(WebView::class.java)!!
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("in-house page"))
        // By this point the creative has reported displayed and nothing beyond it.
        assertEquals(listOf("loaded", "displayed"), events)

        events.clear()
        val rtb = CrackleInterstitialAd(activity, "int-rtb").apply { setListener(this@InHouseAdapterTest.listener); loadAd() }
        waitFor("loaded")
        rtb.showAd(activity)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val rtbIntent = shadowOf(activity).nextStartedActivity
        // Mode "2" hands the adm to the RTB SDK's static full-screen activity rather than to
        // CrackleFullScreenActivity.
        assertEquals(ShowFullScreenStatic::class.java.name, rtbIntent.component!!.className)
        assertEquals(rtbAdm, rtbIntent.getStringExtra("ad_markup"))
    }

    @Test
    fun rewardedHtmlAdGrantsTheRewardWhenClosedAfterItsCountdown() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rewarded = CrackleRewardedAd(activity, "rew-html").apply {
            setListener(this@InHouseAdapterTest.listener)
            setRewardedListener(object : CrackleUserRewardListener {
                override fun onUserRewarded(reward: CrackleReward) { events += "reward ${reward.amount}" }
            })
            loadAd()
        }
        waitFor("loaded")
        rewarded.showAd(activity)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val screen = Robolectric.buildActivity(CrackleFullScreenActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Moves the looper clock a full minute forward so the countdown has ended before the close
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60))
        screen.timerView.performClick()
        waitFor("reward")
        // Dismissed is reported before the reward, and the reward amount is 1.
        assertEquals(listOf("loaded", "displayed", "dismissed", "reward 1"), events)
    }

    @Test
    fun videoModeFailsOnceWithTheInternalErrorWithoutItsVideoAdapter() {
        // Called directly on the registered adapter with an RB unit, "video-1", that is not in the
        // stored config.
        AdCache.initializedSsps["13"]!!.loadBannerAd(
            app, "video-1", listOf(AdFormat.RB), viewListener, {}, {}, 1.0, listOf("", "", "", "3", "", ""),
            emptyMap(), 0, Bundle(), 0, false, "s1", "user"
        )
        waitFor("failed")
        // The sleep and idle give a second failure callback time to arrive; the assertion demands
        // exactly one.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("failed -1 Internal Error"), events)
    }
}
