/*
 * Tests CrackleMediationAdapter for MAX interstitial, rewarded and banner loads served by this
 * package's TestSsp. setUp adds TestSsp to SspClassNames.list once per process, creates the
 * AppLovin SDK and a resumed Activity, stores the SDK config, and registers one mediation line per
 * MAX unit. The fp and country parameters on the interstitial line become the SDK's floor and
 * country code. showAndClose drives a full-screen show from the started CrackleFullScreenActivity
 * to its close. storeConfig, which the Google tests also use, writes the SDK config into its
 * DataStore before any load.
 */
package tech.jalvalor.mediation.max

import ad.cache.AdCache
import ad.cache.BidFloorStore
import ad.cache.CopyOnWriteListWrapper
import ad.cache.SdkPreferences
import ad.cache.SspClassNames
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.StandInMaxNetwork
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.CrackleSettings
import tech.jalvalor.core_sdk.ads.CrackleFullScreenActivity
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.SdkConfig
import java.time.Duration

/**
 * The MAX stand-in creates CrackleMediationAdapter by class name from a mediation line, and the
 * adapter serves through the Crackle SDK's core with TestSsp (added to SspClassNames.list).
 */
@RunWith(RobolectricTestRunner::class)
class CrackleMediationAdapterTest {
    /**
     * One list per test instance; listeners append callback names, and the assertions compare the
     * whole order.
     */
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // The list outlives each test, and the check keeps repeated setUp calls from adding the
        // class name twice.
        if (TestSsp::class.java.name !in SspClassNames.list) SspClassNames.list.add(TestSsp::class.java.name)
        AppLovinSdk.getInstance(app)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        storeConfig(AdFormat.I to "crackle-inter", AdFormat.R to "crackle-rewarded", AdFormat.B() to "crackle-banner")
        val adapter = CrackleMediationAdapter::class.java.name
        // Only this line carries custom parameters, fp=25 and country=de, which the interstitial
        // test checks; the other two lines pass just the class and unit.
        StandInMaxNetwork.mediatedNetworks["max-inter"] = arrayOf(adapter, "crackle-inter", "fp=25", "country=de")
        StandInMaxNetwork.mediatedNetworks["max-rewarded"] = arrayOf(adapter, "crackle-rewarded")
        StandInMaxNetwork.mediatedNetworks["max-banner"] = arrayOf(adapter, "crackle-banner")
    }

    private fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events: $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private inner class Recorder : MaxRewardedAdListener {
        override fun onAdLoaded(ad: MaxAd) { events += "loaded" }
        override fun onAdDisplayed(ad: MaxAd) { events += "displayed" }
        override fun onAdHidden(ad: MaxAd) { events += "hidden" }
        override fun onAdClicked(ad: MaxAd) { events += "clicked" }
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) { events += "failed ${error.code}" }
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) { events += "display failed ${error.code}" }
        /**
         * The label is included as is; in the rewarded test it is empty, which leaves the trailing
         * space in "rewarded 1 ".
         */
        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) { events += "rewarded ${reward.amount} ${reward.label}" }
    }

    /** Shows the loaded ad: the SSP opens CrackleFullScreenActivity; its countdown ends and the close is tapped. */
    private fun showAndClose(show: () -> Unit) {
        show()
        // peek leaves the intent in place while waiting; nextStartedActivity then takes it.
        idleUntil("the full-screen activity") { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        val screen = Robolectric.buildActivity(CrackleFullScreenActivity::class.java, intent).setup().get()
        idleUntil("displayed") { "displayed" in events }
        // Moves the looper clock 2 s, past TestSsp's one-second display, so the close is ready to
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Tapping the timer view is the close, which ends in onAdHidden.
        screen.timerView.performClick()
        idleUntil("hidden") { "hidden" in events }
    }

    @Test
    fun interstitialInitializesLoadsAndShowsThroughTheSdk() {
        val ad = MaxInterstitialAd("max-inter")
        ad.setListener(Recorder())
        ad.loadAd()
        // The first load initializes the adapter class; the SDK completes it once TestSsp counts.
        idleUntil("loaded or failed") { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        // TestSsp records each network unit it was asked for; this shows the load reached the SSP
        // and was not served from somewhere else.
        assertTrue(TestSsp.requests.contains("/net/crackle-inter_1_C"))
        // The custom parameters: fp 25 % as the interstitial floor, the country code taken.
        assertTrue(BidFloorStore.isBelowFloor(AdFormat.I.a, 0.24) && !BidFloorStore.isBelowFloor(AdFormat.I.a, 0.25))
        assertEquals("de", AdCache.countryCodeRef.get())

        showAndClose { ad.showAd("level", activity) }
        assertEquals(listOf("loaded", "displayed", "hidden"), events)
    }

    @Test
    fun rewardedLoadsShowsAndRewardsWithTheServerMuteSetting() {
        // The server parameter is_muted must reach CrackleSettings.isVideoMuted during the load.
        StandInMaxNetwork.serverParameters.putBoolean("is_muted", true)
        val ad = MaxRewardedAd.getInstance("max-rewarded")
        ad.setListener(Recorder())
        ad.loadAd()
        idleUntil("loaded or failed") { events.isNotEmpty() }
        assertEquals(listOf("loaded"), events)
        assertEquals(true, CrackleSettings.isVideoMuted)

        showAndClose { ad.showAd("level", activity) }
        // The reward is recorded after the hide on this path, so the test waits for a fourth
        // event.
        idleUntil("the reward") { events.size == 4 }
        assertEquals(listOf("loaded", "displayed", "hidden", "rewarded 1 "), events)
    }

    @Test
    fun bannerLoadsTheCrackleViewIntoTheMaxAdView() {
        val view = MaxAdView("max-banner")
        view.setListener(Recorder())
        view.loadAd()
        idleUntil("loaded or failed") { events.isNotEmpty() }
        assertEquals(listOf("loaded", "displayed"), events)
        // Exactly one child: the view the adapter placed from TestSsp's banner fill.
        assertEquals(1, view.childCount)
        assertTrue(TestSsp.requests.contains("/net/crackle-banner_1_C"))
    }
}

/** Stores the SDK's config, as its server sent it: the units (format to id, network unit "/net/<id>"), served by SSP "14". */
internal fun storeConfig(vararg units: Pair<AdFormat, String>) {
    // Each unit carries its format type, SDK id, network unit /net/<id> and SSP list ["14"];
    // unlike storeSdkUnits it passes no f value.
    fun unit(format: AdFormat, id: String) =
        AdUnitInfo(a = format.type, b = id, c = "/net/$id", h = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf("14"))), l = -1, t = 1)
    val config = SdkConfig(
        b = CopyOnWriteListWrapper(CopyOnWriteArrayList(units.map { unit(it.first, it.second) })),
        d = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf("14"))))
    // The DataStore edit is suspending; runBlocking makes the config written before the test
    // starts any load.
    runBlocking {
        with(SdkPreferences) {
            RuntimeEnvironment.getApplication().dataStore.edit { it[adUnitsKey] = json.encodeToString(SdkConfig.serializer(), config) }
        }
    }
}
