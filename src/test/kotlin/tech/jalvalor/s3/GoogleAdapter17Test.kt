/*
 * Checks that starting the SDK while MobileAds reports version 24.0.0 makes it create the Google
 * adapter under "17" and not under "14". The test then runs an interstitial and a no-fill banner
 * through that adapter. Each test calls startWithGoogleSdk24 itself rather than using a @Before
 * method, because the version must be set before CrackleSdk.initialize. The test then polls the
 * main looper until the awaited event appears in the events list.
 */
package tech.jalvalor.s3

import ad.cache.AdCache
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.StandInGoogleNetwork
import com.google.android.gms.ads.VersionInfo
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.network.ApiClient

/** The Google adapter for Google SDKs after 23.3.0, as the SDK creates it from its adapter list, served by the Google stand-in. */
@RunWith(RobolectricTestRunner::class)
class GoogleAdapter17Test {
    /**
     * Answers every request with 404 once startWithGoogleSdk24 has started it.
     */
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Ordered log of callback strings, compared as whole lists.
     */
    private val events = mutableListOf<String>()

    private val listener = object : CrackleAdListener {
        override fun onAdLoaded(price: Double) { events += "loaded $price" }
        override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.code}" }
        override fun onAdDisplayed() { events += "displayed" }
        override fun onAdFailedToShow(adsError: AdsError) { events += "show failed" }
        override fun onAdClicked() { events += "clicked" }
        override fun onAdDismissed() { events += "dismissed" }
    }

    /**
     * Clears the static no-fill set, which would otherwise carry over to later tests.
     */
    @After
    fun stop() {
        StandInGoogleNetwork.noFillAdUnitIds.clear()
        server.shutdown()
    }

    /**
     * Up to 200 rounds of about 10 ms, idling the main looper; returns early on the first event
     * starting with what, and returns silently on timeout.
     */
    private fun waitFor(what: String) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (events.any { it.startsWith(what) }) return
            Thread.sleep(10)
        }
    }

    /**
     * The order matters: the server starts and ApiClient points at it before initialize, and the
     * version is set before initialize too, because initialize picks the adapter by the MobileAds
     * version.
     */
    private fun startWithGoogleSdk24() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404)
        }
        server.start()
        ApiClient.baseUrl = server.url("/").toString()
        // 24.0.0 is above 23.3.0, so initialize creates ZZS17 instead of ZZS14.
        MobileAds.version = VersionInfo(24, 0, 0)
        CrackleSdk.initialize(app) {}
    }

    @Test
    fun laterGoogleSdkGetsZzs17WhoseInterstitialLoadsAndShows() {
        startWithGoogleSdk24()
        // Cleared after initialize so single below sees only this test's entry.
        AdCache.cachedAds.clear()
        val adapter = AdCache.sspClassExist["17"]!!
        assertTrue(adapter is ZZS17)
        // The adapter for older versions is not registered at all.
        assertTrue(!AdCache.sspClassExist.containsKey("14"))

        // Loads at price 1.5, which comes back as "loaded 1.5".
        adapter.loadInterstitialAd(
            app, "gam-interstitial", listener, { events += "impression" }, { events += "paid $it" },
            1.5, "", emptyMap(), 0, Bundle(), 0, "s1"
        )
        waitFor("loaded")
        val cached = AdCache.cachedAds.single { it.ssp == "17" }
        assertEquals(AdFormat.I, cached.adFormat)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        adapter.showInterstitialAd(activity, cached.ad, listener, { events += "impression" }, { events += "paid $it" }, 0)
        waitFor("dismissed")
        // Same callback order as the older adapters: displayed, impression, paid, dismissed.
        assertEquals(listOf("loaded 1.5", "displayed", "impression", "paid 0.001", "dismissed"), events)
    }

    @Test
    fun noFillBannerWithANonFsnAddOnFailsOnce() {
        startWithGoogleSdk24()
        // Marks the unit as unfilled before the load.
        StandInGoogleNetwork.noFillAdUnitIds += "gam-empty"
        val viewListener = object : CrackleAdViewAdListener {
            override fun onAdLoaded(price: Double) { events += "loaded $price" }
            override fun onAdFailedToLoad(adsError: AdsError) { events += "failed ${adsError.code}" }
            override fun onAdClicked() { events += "clicked" }
        }
        // Banners load only the FSN add-on: the interstitial entry must not hold back the failure.
        AdCache.sspClassExist["17"]!!.loadBannerAd(
            app, "gam-empty", listOf(AdFormat.LB()), viewListener, { events += "impression" }, { events += "paid $it" },
            0.5, "", mapOf(AdFormat.I to "gam-i"), 0, Bundle(), 0, false, "s1", "user"
        )
        waitFor("failed")
        // Exactly one failure with code 3 and no other event.
        assertEquals(listOf("failed 3"), events)
    }
}
