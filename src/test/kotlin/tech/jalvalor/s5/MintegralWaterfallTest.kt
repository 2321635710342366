/*
 * Finds the SSP class by its name suffix and gets its singleton by reflection. It loads an
 * interstitial at a price of 1.5, then shows the cached ad on an Activity. The shared listener
 * turns each callback into a string in events, and waitFor pumps the main looper until the
 * expected string appears, so each assertion reads what the callbacks logged, in order.
 */
package tech.jalvalor.s5

import ad.cache.AdCache
import ad.cache.SspClassNames
import android.app.Activity
import android.os.Bundle
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.CopyOnWriteArrayList

/** ZZS12 (Mintegral waterfall) created by class name as CrackleSdk.initialize does, driven through the SSP API. */
@RunWith(RobolectricTestRunner::class)
class MintegralWaterfallTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<String>()

    /**
     * Polls up to 200 times. Each pass idles the main looper so that posted callbacks run, then
     * sleeps 20 ms, about 4 s of sleep in all before it fails with the events seen so far.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out; events: $events")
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
    fun interstitialLoadsFromTheWaterfallAndShows() {
        val cls = Class.forName(SspClassNames.list.first { it.endsWith(".ZZS12") })
        val ssp = cls.getMethod("getInstance").invoke(null) as SSP
        assertEquals("12", ssp.getName())

        val paid = CopyOnWriteArrayList<Double>()
        ssp.loadInterstitialAd(context, "p1~u1", adListener, {}, { paid.add(it) }, 1.5, "",
            emptyMap(), 30_000L, Bundle(), 55, "")
        waitFor { events.any { it.startsWith("loaded") } }
        // Exactly one event is expected, so any failure or other callback before the load fails
        // this check.
        assertEquals(listOf("loaded:1.5"), events)
        // The paid callback gets the price divided by 1000, so 1.5 gives 0.0015.
        assertEquals(listOf(1.5 / 1000), paid)
        // single fails if the cache holds no ad, or more than one ad, for SSP 12.
        val cached = AdCache.cachedAds.single { it.ssp == "12" }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var impressions = 0
        ssp.showInterstitialAd(activity, cached.ad, adListener, { impressions++ }, {}, 0)
        waitFor { events.contains("dismissed") }
        assertEquals(1, impressions)
        assertTrue(events.indexOf("displayed") < events.indexOf("dismissed"))
    }
}
