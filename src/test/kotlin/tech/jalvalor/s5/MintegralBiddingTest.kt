/*
 * Gets the ZZS5 adapter by reflection, the way CrackleSdk.initialize creates adapters from
 * SspClassNames. The tests then drive it directly through getBid, loadInterstitialAd and
 * showInterstitialAd. A bid is requested first, and its price and payload are fed into the load.
 * The loaded ad is then taken from AdCache and shown. Listener callbacks append strings to a
 * shared events list, and waitFor polls the main looper until a condition holds or throws.
 */
package tech.jalvalor.s5

import ad.cache.AdCache
import ad.cache.SspClassNames
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.out.StandInMintegralNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.CopyOnWriteArrayList

/** ZZS5 (Mintegral bidding) created by class name as CrackleSdk.initialize does, driven through the SSP API. */
@RunWith(RobolectricTestRunner::class)
class MintegralBiddingTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Thread-safe list, because callbacks append to it while the polling loop reads it.
     */
    private val events = CopyOnWriteArrayList<String>()

    private fun adapter(): SSP {
        // Picks the first listed class name ending in ".ZZS5" and calls its static getInstance, so
        // every call returns whatever instance that method yields.
        val cls = Class.forName(SspClassNames.list.first { it.endsWith(".ZZS5") })
        return cls.getMethod("getInstance").invoke(null) as SSP
    }

    /**
     * Up to 200 rounds of about 20 ms, idling the main looper each time. It throws with the event
     * log on timeout, so a hang shows which events did arrive.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out; events: $events")
    }

    private val bidListener = object : InAppBidListener {
        // Holds the latest bid; stays null when the network gives none.
        var bid: AdRequestInfo? = null
        override fun onBidLoaded(crackleInAppBid: AdRequestInfo) { bid = crackleInAppBid; events.add("bid") }
        override fun onBidFailed(adsError: AdsError) { events.add("noBid:${adsError.message}") }
    }

    private val adListener = object : CrackleAdListener {
        override fun onAdLoaded(price: Double) { events.add("loaded:$price") }
        override fun onAdFailedToLoad(adsError: AdsError) { events.add("failed") }
        override fun onAdDisplayed() { events.add("displayed") }
        override fun onAdFailedToShow(adsError: AdsError) { events.add("showFailed") }
        override fun onAdClicked() { events.add("clicked") }
        override fun onAdDismissed() { events.add("dismissed") }
    }

    @Test
    fun interstitialBidLoadsFromTheTokenAndShows() {
        val ssp = adapter()
        assertEquals("5", ssp.getName())
        // The unit string is "placement~unit"; the bid is for an interstitial with floor 0.5.
        ssp.getBid(context, "p1~u1", AdFormat.I, 0.5, emptyMap(), true, "", bidListener)
        waitFor { events.contains("bid") }
        val bid = bidListener.bid!!
        // With the network's bid of 2.5, the bid carries price 2.5 and the adapter's name "5".
        assertEquals(2.5, bid.price, 0.0)
        assertEquals("5", bid.sspName)
        // Getting the bid also sends a win notice carrying the bid's payload.
        assertTrue(BidResponsed.notices.contains("win:" + bid.payload))

        val paid = CopyOnWriteArrayList<Double>()
        // The bid's price and payload drive the load.
        ssp.loadInterstitialAd(context, "p1~u1", adListener, {}, { paid.add(it) }, bid.price, bid.payload,
            emptyMap(), 30_000L, Bundle(), 55, "")
        waitFor { events.any { it.startsWith("loaded") } }
        // The paid callback gets the price divided by 1000: 2.5 / 1000 = 0.0025, reported once.
        assertEquals(listOf(2.5 / 1000), paid)
        val cached = AdCache.cachedAds.single { it.ssp == "5" }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var impressions = 0
        // Counts impressions, which must total exactly one for a single show.
        ssp.showInterstitialAd(activity, cached.ad, adListener, { impressions++ }, {}, 0)
        waitFor { events.contains("dismissed") }
        assertEquals(1, impressions)
        // displayed must come before dismissed.
        assertTrue(events.indexOf("displayed") < events.indexOf("dismissed"))
    }

    @Test
    fun aNoFillUnitGetsNoBid() {
        // Marks unit "u2" as unfilled; the placement part of "p2~u2" plays no part in this.
        StandInMintegralNetwork.noFillUnitIds.add("u2")
        adapter().getBid(context, "p2~u2", AdFormat.R, 0.5, emptyMap(), true, "", bidListener)
        waitFor { events.any { it.startsWith("noBid") } }
        // A no-bid result leaves the stored bid null.
        assertEquals(null, bidListener.bid)
    }
}
