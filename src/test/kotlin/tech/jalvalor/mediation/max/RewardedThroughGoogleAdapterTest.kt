package tech.jalvalor.mediation.max

import ad.cache.CopyOnWriteListWrapper
import ad.cache.SdkPreferences
import android.app.Activity
import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.StandInMaxNetwork
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.SdkConfig

/** A MAX rewarded unit mediated to the SDK, served by its Google adapter ZZS14 on the Google stand-in. */
@RunWith(RobolectricTestRunner::class)
class RewardedThroughGoogleAdapterTest {
    private val events = CopyOnWriteArrayList<String>()

    private fun idleUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; events: $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun rewardedShowsTheCachedGoogleAdAndGrantsItsReward() {
        val app = RuntimeEnvironment.getApplication()
        val unit = AdUnitInfo(a = AdFormat.R.type, b = "crackle-rewarded", c = "/net/rewarded", f = 1.5,
            h = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf("14"))), l = -1, t = 1)
        val config = SdkConfig(b = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf(unit))),
            d = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf("14"))))
        runBlocking {
            with(SdkPreferences) { app.dataStore.edit { it[adUnitsKey] = json.encodeToString(SdkConfig.serializer(), config) } }
        }
        AppLovinSdk.getInstance(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        StandInMaxNetwork.mediatedNetworks["max-rewarded"] = arrayOf(CrackleMediationAdapter::class.java.name, "crackle-rewarded")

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
        assertEquals(listOf("loaded", "displayed", "rewarded 1", "hidden"), events)
    }
}
