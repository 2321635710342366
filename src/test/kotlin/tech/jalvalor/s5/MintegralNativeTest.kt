/*
 * Loads native ads through ZZS5 (after a bid) and through ZZS12 (directly), both taken from
 * SspClassNames by reflection. Each ad is then shown from AdCache, and the test checks that its
 * text and images reach the bound views. A local MockWebServer serves a small PNG for every
 * request. StandInMintegralNetwork.creativeHost points the ads' image URLs at that server, so the
 * icon and media images are fetched there. The requested paths confirm which unit's assets were
 * loaded.
 */
package tech.jalvalor.s5

import ad.cache.AdCache
import ad.cache.SspClassNames
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.blockpuzzle.wood.jewel.jigsaw.game.R
import com.mbridge.msdk.out.StandInMintegralNetwork
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAdViewBinder
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.CopyOnWriteArrayList

/** Native ads through ZZS5 (bidding) and ZZS12 (waterfall): loaded, cached and shown with their assets. */
@RunWith(RobolectricTestRunner::class)
class MintegralNativeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Created and started when the test instance is built, so it is already running when a test
     * sets creativeHost.
     */
    private val server = MockWebServer().apply {
        val png = Buffer().apply {
            // Encodes a 4×4 bitmap as PNG into the buffer once.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, outputStream())
        }
        dispatcher = object : Dispatcher() {
            // Each response gets a copy, because a body buffer is consumed when it is sent.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(png.clone())
        }
        start()
    }

    @After
    fun stop() {
        // Resets the static host so later tests build image URLs the default way.
        StandInMintegralNetwork.creativeHost = ""
        server.shutdown()
    }

    /**
     * Up to 200 rounds of about 20 ms, idling the main looper; throws with the event log on
     * timeout.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out; events: $events")
    }

    private val listener = object : CrackleAdViewAdListener {
        override fun onAdLoaded(price: Double) { events.add("loaded") }
        override fun onAdFailedToLoad(adsError: AdsError) { events.add("failed") }
        override fun onAdClicked() { events.add("clicked") }
    }

    private fun adapter(name: String) =
        Class.forName(SspClassNames.list.first { it.endsWith(".$name") }).getMethod("getInstance").invoke(null) as SSP

    /** Shows the cached native ad of [sspName] and checks its text and images. */
    private fun showsItsAssets(ssp: SSP, sspName: String, unit: String) {
        waitFor { events.contains("loaded") }
        val ad = AdCache.cachedAds.single { it.ssp == sspName }.ad as CrackleNativeAd
        val binder = CrackleNativeAdViewBinder.Builder(R.layout.native_ad_layout)
            .setHeadlineTextViewId(R.id.nativeAdTitle).setBodyTextViewId(R.id.nativeAdBody)
            .setCallToActionButtonId(R.id.nativeAdCta).setIconImageViewId(R.id.nativeAdIcon)
            .setMediaContentViewGroupId(R.id.nativeAdMedia).build()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = ssp.showNativeAd(activity, ad, binder)
        assertEquals("Ad $unit", view.findViewById<TextView>(R.id.nativeAdTitle).text.toString())
        assertEquals("An ad of the stand-in network", view.findViewById<TextView>(R.id.nativeAdBody).text.toString())
        assertEquals("Install", view.findViewById<TextView>(R.id.nativeAdCta).text.toString())
        val icon = view.findViewById<ImageView>(R.id.nativeAdIcon)
        val media = view.findViewById<android.view.ViewGroup>(R.id.nativeAdMedia)
        // Images arrive after showNativeAd returns, so this waits for the icon drawable and for an
        // ImageView with a drawable as the media group's first child.
        waitFor { icon.drawable != null && (media.getChildAt(0) as? ImageView)?.drawable != null }
        // Drains every recorded request; the comparison is as a set because the icon and image
        // fetches may come in either order.
        val paths = List(server.requestCount) { server.takeRequest().path }
        assertEquals(setOf("/$unit/image.png", "/$unit/icon.png"), paths.toSet())
    }

    @Test
    fun biddingNativeLoadsAndShowsItsAssets() {
        // trimEnd drops the trailing slash, so asset paths start with "/u3/" and not "//u3/".
        StandInMintegralNetwork.creativeHost = server.url("/").toString().trimEnd('/')
        val ssp = adapter("ZZS5")
        var bid: AdRequestInfo? = null
        ssp.getBid(context, "p3~u3", AdFormat.N, 0.5, emptyMap(), true, "", object : InAppBidListener {
            override fun onBidLoaded(crackleInAppBid: AdRequestInfo) { bid = crackleInAppBid }
            override fun onBidFailed(adsError: AdsError) { events.add("noBid") }
        })
        waitFor { bid != null }
        // Loads with the bid's price and payload; the !! on payload fails the test if the bid
        // carried none.
        ssp.loadNativeAd(context, "p3~u3", listener, {}, {}, bid!!.price, bid!!.payload!!, 30_000L, Bundle(), 55, "", "")
        showsItsAssets(ssp, "5", "u3")
    }

    @Test
    fun waterfallNativeLoadsAndShowsItsAssets() {
        StandInMintegralNetwork.creativeHost = server.url("/").toString().trimEnd('/')
        val ssp = adapter("ZZS12")
        // The waterfall adapter loads directly at price 1.5 with an empty payload, and no bid is
        // requested.
        ssp.loadNativeAd(context, "p4~u4", listener, {}, {}, 1.5, "", 30_000L, Bundle(), 55, "", "")
        showsItsAssets(ssp, "12", "u4")
    }
}
