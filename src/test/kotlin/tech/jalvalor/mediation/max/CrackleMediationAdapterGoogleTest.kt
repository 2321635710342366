/*
 * Tests the MAX adapter's native, MREC, app-open and rewarded paths when the SDK serves them
 * through its Google adapter. setUp clears a per-process static helper map and Sugar's recorded
 * calls, stores SDK units with storeConfig, and maps each MAX unit max-X to
 * CrackleMediationAdapter with SDK unit crackle-X and a floor. clearSetup waits for background
 * work, then resets the remote-config keys and the no-fill set that tests change. Listener
 * callbacks are recorded into events, and idleUntil runs the main looper until a condition holds
 * or 10 s pass. Game-level tests start the app through AppStartTest; the others build a plain
 * resumed Activity.
 */
package tech.jalvalor.mediation.max

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.interstitial.InterstitialAdHelper
import com.adsdk.android.ads.interstitial.max.OxNativeInterstitialActivity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.StandInMaxNetwork
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.sdk.AppLovinSdk
import com.blockpuzzle.wood.jewel.jigsaw.game.R
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAdView
import com.prilaren.ad.config.OxRemoteConfig
import com.teltano.blockudoku.MainActivity
import com.teltano.sugar.AppStartTest
import com.teltano.sugar.Sugar
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.core.AdFormat

/**
 * The MAX adapter's native, MREC and app-open paths on units that the MAX stand-in maps to
 * CrackleMediationAdapter, served by the SDK's own Google adapter (ZZS14) on the Google stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CrackleMediationAdapterGoogleTest {
    /**
     * JUnit creates one instance per test, so each test gets an empty list; listeners append
     * callback names in arrival order, and the assertions compare the whole sequence.
     */
    private val events = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        // Static state lives as long as the process; each test starts a new app.
        InterstitialAdHelper::class.java.getDeclaredField("instances").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        Sugar.calls.clear()
        // Two native units (one for the native interstitial, one for the banner fallback), plus an
        // MREC, an app-open and a rewarded unit, all served by SSP 14.
        storeConfig(AdFormat.N to "crackle-native-inter", AdFormat.N to "crackle-native-banner",
            AdFormat.RB to "crackle-mrec", AdFormat.AO to "crackle-app-open", AdFormat.R to "crackle-rewarded")
        val adapter = CrackleMediationAdapter::class.java.name
        // These names must match the ids given to storeConfig above, because each mediation line
        // points MAX unit max-X at SDK unit crackle-X.
        for (unit in listOf("native-inter", "native-banner", "mrec", "app-open", "rewarded")) {
            // MAX hands the network's floor as a whole percentage: 50 is 0.50, the price the SDK asks of its adapter.
            StandInMaxNetwork.mediatedNetworks["max-$unit"] = arrayOf(adapter, "crackle-$unit", "fp=50")
        }
    }

    @After
    fun clearSetup() {
        // Background work is awaited first, so late callbacks do not run against reset config.
        AppStartTest.awaitBackgroundWork()
        // Resets the two keys the native tests set, so they do not carry into later tests in the
        // same process.
        OxRemoteConfig.getInstance().apply(mapOf("Ox_Native2InterIds" to "", "Ox_NativeBannerUnitId" to ""))
        StandInMaxNetwork.noFillAdUnitIds.clear()
    }

    /**
     * Unlike waitUntil, this calls idle(), which runs only tasks already due and does not move the
     * looper clock, so delayed posts stay pending.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events: $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Depth-first, checking the root itself first; returns the first match in child order, or
     * null.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }

    private inline fun <reified T : View> find(root: View): T? = find(root, T::class.java)

    /** The Google ad's assets, rendered by MAX into its template and registered with Google's view by ZZS14. */
    private fun assertGoogleAdIn(adView: MaxNativeAdView, unit: String, titleId: Int, iconId: Int) {
        // The headline names the network unit the SDK requested: unit crackle-native-banner gives
        // "Ad /net/crackle-native-banner_1_C".
        val title = adView.findViewById<TextView>(titleId)
        assertEquals("Ad /net/${unit}_1_C", title.text.toString())
        assertNotNull(adView.findViewById<ImageView>(iconId).drawable)
        val googleView = find<NativeAdView>(adView)!!
        // assertSame proves that MAX's title view was registered as Google's headline view, not
        // copied.
        assertSame(title, googleView.headlineView)
        assertEquals("Ad /net/${unit}_1_C", googleView.nativeAd.headline)
    }

    @Test
    fun gameNativeInterstitialShowsTheSdksGoogleNativeAd() {
        // Names max-native-inter as the native unit that the game's interstitial uses.
        OxRemoteConfig.getInstance().apply(mapOf("Ox_Native2InterIds" to "max-native-inter"))
        // With the game's MAX interstitial unit left unfilled, the interstitial this test shows
        // comes from the native unit.
        StandInMaxNetwork.noFillAdUnitIds += "YOUR_MAX_INTERSTITIAL_UNIT_ID"
        val game = AppStartTest.start()
        idleUntil("the native interstitial") { game.isInterstitialReady }
        game.showInterstitial("level_end")
        // Runs the work the show posted, so that the activity start is recorded.
        shadowOf(Looper.getMainLooper()).idle()

        // Robolectric records the started activity without launching it, so the test builds the
        // screen from the recorded intent.
        val intent = shadowOf(game).nextStartedActivity
        val screen = Robolectric.buildActivity(OxNativeInterstitialActivity::class.java, intent).setup().get()
        assertGoogleAdIn(find<MaxNativeAdView>(screen.window.decorView)!!, "crackle-native-inter", R.id.nativeAdTitle, R.id.nativeAdIcon)
        assertEquals("Stand-in native ad", screen.findViewById<TextView>(R.id.nativeAdBody).text.toString())
        assertEquals("Open", screen.findViewById<TextView>(R.id.nativeAdCta).text.toString())
        // The game's own listener must also hear the display, not only MAX.
        assertTrue(Sugar.calls.contains("onInterstitialDisplayed[]"))
    }

    @Test
    fun maxNativeBannerFallbackShowsTheSdksGoogleNativeAd() {
        OxRemoteConfig.getInstance().apply(mapOf("Ox_NativeBannerUnitId" to "max-native-banner"))
        // The MAX banner no-fills, so showBanner falls back to the native banner unit named above.
        StandInMaxNetwork.noFillAdUnitIds += "YOUR_MAX_BANNER_UNIT_ID"
        val game: MainActivity = AppStartTest.start()
        game.showBanner()
        // isShown needs the view and every ancestor to be visible and attached, so the wait ends
        // only once the fallback is on screen.
        idleUntil("the native banner") { find<MaxNativeAdView>(game.rootFrame)?.isShown == true }
        assertGoogleAdIn(find<MaxNativeAdView>(game.rootFrame)!!, "crackle-native-banner", R.id.title, R.id.icon)
    }

    /**
     * Records MAX view callbacks by name; the loaded entry includes the format, so tests can check
     * which format MAX reported.
     */
    private inner class Recorder : MaxAdViewAdListener {
        override fun onAdLoaded(ad: MaxAd) { events += "loaded ${ad.format}" }
        override fun onAdDisplayed(ad: MaxAd) { events += "displayed" }
        override fun onAdHidden(ad: MaxAd) { events += "hidden" }
        override fun onAdClicked(ad: MaxAd) { events += "clicked" }
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) { events += "failed ${error.code}" }
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) { events += "display failed ${error.code}" }
        override fun onAdExpanded(ad: MaxAd) {}
        override fun onAdCollapsed(ad: MaxAd) {}
    }

    /**
     * Creates the AppLovin SDK instance first, then a plain Activity taken through setup() to the
     * resumed state.
     */
    private fun resumedActivity(): Activity {
        AppLovinSdk.getInstance(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun mrecLoadsTheSdksGoogleRectangleAndItsDestroyReleasesIt() {
        val activity = resumedActivity()
        val view = MaxAdView("max-mrec", MaxAdFormat.MREC)
        view.setListener(Recorder())
        view.loadAd()
        idleUntil("loaded or failed") { events.isNotEmpty() }
        // For a view ad, displayed follows loaded without any show call.
        assertEquals(listOf("loaded MREC", "displayed"), events)
        val google = find<AdManagerAdView>(view)!!
        // 300 by 250 is the MREC size, so the SDK asked Google for a rectangle and not a banner.
        assertEquals(300 to 250, google.adSize.width to google.adSize.height)
        // The view counts as shown only after it is attached to the activity's content.
        activity.setContentView(view)
        assertTrue(google.isShown)

        view.destroy()
        // The release happens asynchronously after destroy; once the Google view leaves its
        // parent, its ad listener must already be cleared.
        idleUntil("the Google view's release") { google.parent == null }
        assertNull(google.adListener)
    }

    @Test
    fun appOpenLoadsShowsAndClosesThroughTheSdk() {
        resumedActivity()
        val ad = MaxAppOpenAd("max-app-open")
        ad.setListener(Recorder())
        ad.loadAd()
        idleUntil("loaded or failed") { events.isNotEmpty() }
        // APPOPEN is the name MaxAdFormat gives the app-open format.
        assertEquals(listOf("loaded APPOPEN"), events)
        assertTrue(ad.isReady)

        ad.showAd()
        idleUntil("hidden") { "hidden" in events }
        assertEquals(listOf("loaded APPOPEN", "displayed", "hidden"), events)
    }

    @Test
    fun rewardedShowsTheCachedGoogleAdAndGrantsItsReward() {
        val activity = resumedActivity()
        val ad = MaxRewardedAd.getInstance("max-rewarded")
        ad.setListener(object : MaxRewardedAdListener {
            override fun onAdLoaded(ad: MaxAd) { events += "loaded" }
            override fun onAdDisplayed(ad: MaxAd) { events += "displayed" }
            override fun onAdHidden(ad: MaxAd) { events += "hidden" }
            override fun onAdClicked(ad: MaxAd) { events += "clicked" }
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) { events += "failed ${error.code}" }
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) { events += "display failed ${error.code}" }
            override fun onUserRewarded(ad: MaxAd, reward: MaxReward) { events += "rewarded ${reward.amount}" }
        })
        ad.loadAd()
        idleUntil("loaded or failed") { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)

        ad.showAd("level", activity)
        idleUntil("hidden") { "hidden" in events }
        // The reward arrives between display and hide, with amount 1.
        assertEquals(listOf("loaded", "displayed", "rewarded 1", "hidden"), events)
    }
}
