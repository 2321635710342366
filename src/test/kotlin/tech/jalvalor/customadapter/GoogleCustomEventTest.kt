package tech.jalvalor.customadapter

import ad.cache.CopyOnWriteListWrapper
import ad.cache.SdkPreferences
import ads.mediation.MediationSwitch
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.datastore.preferences.core.edit
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.StandInGoogleNetwork
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.teltano.sugar.AppStartTest
import com.teltano.sugar.Sugar
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.network.ApiClient
import tech.jalvalor.customadapter.Extensions.Helper.destroyCrackleAd

/** The SDK's stored config, as its server sent it: one unit per id, floor 1.5, served by its Google adapter ZZS14 ("14"). */
internal fun storeSdkUnits(vararg units: Pair<AdFormat, String>) {
    val ssps = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf("14")))
    val config = SdkConfig(
        b = CopyOnWriteListWrapper(CopyOnWriteArrayList(units.map { (format, id) ->
            AdUnitInfo(a = format.type, b = id, c = "/net/$id", f = 1.5, h = ssps, l = -1, t = 1)
        })),
        d = ssps
    )
    runBlocking {
        with(SdkPreferences) {
            RuntimeEnvironment.getApplication().dataStore.edit { it[adUnitsKey] = json.encodeToString(SdkConfig.serializer(), config) }
        }
    }
}

/** A Google custom event that hands the Google ad unit to the SDK's adapter with the SDK's unit id. */
internal fun mapToSdk(googleUnit: String, sdkUnit: String) {
    StandInGoogleNetwork.customEvents[googleUnit] = arrayOf(CrackleMediationAdapter::class.java.name, sdkUnit)
}

/** The SDK's servers answer nothing useful (404), on loopback. */
internal fun startSdkServer() = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404)
    }
    start()
    ApiClient.baseUrl = url("/").toString()
}

internal fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what; game got ${Sugar.calls}; Google got ${StandInGoogleNetwork.requests}" }
        // The game posts its shows with a delay: the main looper's clock moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

internal fun <T : View> find(root: View, type: Class<T>): T? = when {
    type.isInstance(root) -> type.cast(root)
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type) }
    else -> null
}

/**
 * The game's AdMob ads, from the app start on the AdMob network type, with each unit mapped by a
 * custom event to CrackleMediationAdapter: the SDK serves them through its Google adapter ZZS14 on
 * the Google stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleCustomEventTest {
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        server = startSdkServer()
        storeSdkUnits(AdFormat.B() to "crackle-banner", AdFormat.I to "crackle-inter", AdFormat.R to "crackle-rewarded")
        mapToSdk("YOUR_ADMOB_BANNER_UNIT_ID", "crackle-banner")
        mapToSdk("YOUR_ADMOB_INTERSTITIAL_UNIT_ID", "crackle-inter")
        mapToSdk("YOUR_ADMOB_REWARDED_UNIT_ID", "crackle-rewarded")
    }

    @After
    fun tearDown() {
        AppStartTest.awaitBackgroundWork()
        StandInGoogleNetwork.customEvents.clear()
        server.shutdown()
    }

    @Test
    fun bannerInterstitialAndRewardedLoadThroughTheSdkShowAndClose() {
        MediationSwitch.setMediationType(RuntimeEnvironment.getApplication(), 1)
        val activity = AppStartTest.start()

        activity.showBanner()
        waitUntil("the banner") { "onBannerDisplayed[]" in Sugar.calls }
        // The game's AdView holds the SDK's banner view, which holds the view ZZS14 loaded for the SDK's unit.
        val crackleView = find(activity.rootFrame, CrackleAdView::class.java)
        assertNotNull(find(crackleView!!, AdManagerAdView::class.java))
        assertTrue("/net/crackle-banner_1_C" in StandInGoogleNetwork.requests)

        waitUntil("the interstitial") { activity.isInterstitialReady }
        Sugar.calls.clear()
        activity.showInterstitial("level_end")
        waitUntil("the interstitial's close") { "onInterstitialClosed[]" in Sugar.calls }
        assertEquals(listOf("onInterstitialDisplayed[]", "onInterstitialClosed[]"), Sugar.calls)
        assertTrue("/net/crackle-inter_1_C" in StandInGoogleNetwork.requests)

        waitUntil("the rewarded") { activity.isRewardedReady }
        Sugar.calls.clear()
        activity.showRewarded("revive")
        waitUntil("the rewarded's close") { "onRewardedClosed[]" in Sugar.calls }
        Sugar.calls.remove("onRewardedCompleted[]")
        assertEquals(listOf("onRewardedDisplayed[]", "onRewardEarned[]", "onRewardedClosed[]"), Sugar.calls)

        // destroyCrackleAd takes the banner off the screen and empties the SDK's view.
        val adView = find(activity.rootFrame, AdView::class.java)!!
        adView.destroyCrackleAd()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(adView.parent)
        assertEquals(0, crackleView.childCount)
    }
}
