/*
 * Drives the app's AdMob native fallback through CrackleMediationAdapter under Robolectric, from a
 * Google no-fill to binding and destroying the SDK's native ad. setUp writes SDK units and
 * custom-event mappings into shared static maps and stored config, points the SDK's API at a
 * loopback server, and makes both the SDK's interstitial network unit and the game's MAX banner
 * unit no-fill. tearDown waits for background work before clearing those maps, so late callbacks
 * never see them half reset. The test checks a no-fill first, then shows the banner, waits for the
 * fallback NativeAdView, and binds and destroys the SDK's ad.
 */
package tech.jalvalor.customadapter

import com.applovin.mediation.StandInMaxNetwork
import com.blockpuzzle.wood.jewel.jigsaw.game.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.StandInGoogleNetwork
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAdView
import com.prilaren.ad.config.OxRemoteConfig
import com.teltano.sugar.AppStartTest
import android.widget.ImageView
import android.widget.TextView
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.customadapter.Extensions.Helper.destroyCrackleAd
import tech.jalvalor.customadapter.Extensions.Helper.setCrackleNativeAd

/**
 * The app's AdMob native (the fallback of a failed MAX banner) on a unit mapped to
 * CrackleMediationAdapter: the SDK loads it through ZZS14, and setCrackleNativeAd renders the SDK's ad.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleCustomEventNativeTest {
    /**
     * Loopback server that answers every SDK request with 404; created in setUp and shut down in
     * tearDown.
     */
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        server = startSdkServer()
        // The native unit is the fallback's target; the interstitial unit exists only so its
        // Google request can be made to fail, and its requests show up as /net/crackle-empty_1_C.
        storeSdkUnits(AdFormat.N to "crackle-native", AdFormat.I to "crackle-empty")
        mapToSdk("ca-app-pub-crackle-native", "crackle-native")
        mapToSdk("admob-empty", "crackle-empty")
        // The SDK's interstitial network unit gets no fill, so the load through admob-empty must
        // come back as an error.
        StandInGoogleNetwork.noFillAdUnitIds += "/net/crackle-empty_1_C"
        // Names the Google unit mapped to the SDK's native unit as the game's native banner
        // fallback.
        OxRemoteConfig.getInstance().apply(mapOf("Ox_NativeBannerUnitId" to "ca-app-pub-crackle-native"))
        // A no-fill on the game's MAX banner unit is what sends showBanner to the native fallback.
        StandInMaxNetwork.noFillAdUnitIds += "YOUR_MAX_BANNER_UNIT_ID"
    }

    @After
    fun tearDown() {
        // Waiting first keeps SDK callbacks still in flight from running against cleared maps or a
        // stopped server.
        AppStartTest.awaitBackgroundWork()
        StandInGoogleNetwork.customEvents.clear()
        StandInGoogleNetwork.noFillAdUnitIds.clear()
        StandInMaxNetwork.noFillAdUnitIds.clear()
        server.shutdown()
    }

    @Test
    fun aNoFillReachesGoogleThenSetCrackleNativeAdBindsTheSdkAdAndDestroyCrackleAdDestroysIt() {
        val activity = AppStartTest.start()
        // On the MAX network type the SDK has cached no interstitial, which it would serve to any unit.
        var error: LoadAdError? = null
        // The load goes through the custom event mapped to admob-empty, then through the SDK to
        // its Google request, which no-fills.
        InterstitialAd.load(activity, "admob-empty", AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) { error = loadAdError }
        })
        waitUntil("the no-fill") { error != null }
        // 3 is Google's no-fill error code, passed back through the adapter unchanged.
        assertEquals(3, error!!.code)
        assertTrue("/net/crackle-empty_1_C" in StandInGoogleNetwork.requests)

        activity.showBanner()
        // waitUntil advances the main looper in 50 ms steps for up to 10 s; the native view
        // appears only after MAX's banner no-fill.
        waitUntil("the native ad") { find(activity.rootFrame, NativeAdView::class.java) != null }
        val adView = find(activity.rootFrame, NativeAdView::class.java)!!
        val nativeAd = adView.nativeAd
        // Shows that the native ad came through the mapped custom event and not from another
        // source.
        assertEquals(CrackleMediationAdapter::class.java.name, nativeAd.responseInfo.mediationAdapterClassName)

        // setCrackleNativeAd places the SDK's own NativeAdView as child 0 of the app's view and
        // fills the layout's views with its assets.
        adView.setCrackleNativeAd(activity, nativeAd, R.layout.native_banner)
        // ZZS14's view of the network ad it loaded for the SDK's unit now fills the app's view.
        val sdkView = adView.getChildAt(0) as NativeAdView
        val sdkAd = sdkView.nativeAd
        assertEquals("Ad /net/crackle-native_1_C", adView.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Stand-in native ad", adView.findViewById<TextView>(R.id.body).text.toString())
        assertEquals("Open", adView.findViewById<TextView>(R.id.callToAction).text.toString())
        assertNotNull(adView.findViewById<ImageView>(R.id.icon).drawable)
        // The same ImageView serves both views: the app's layout is registered with the SDK's
        // view, not copied into it.
        assertSame(adView.findViewById<ImageView>(R.id.icon), sdkView.iconView)

        // Destroying the app-level ad must reach the SDK's inner ad, which the next line checks.
        nativeAd.destroyCrackleAd()
        assertTrue(sdkAd.isDestroyed)
    }
}
