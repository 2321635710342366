package tech.jalvalor.core_sdk

import ad.cache.AdCache
import ad.cache.CopyOnWriteListWrapper
import ad.cache.SdkPreferences
import ad.cache.SdkPreferences.Companion.dataStore
import ad.cache.SspClassNames
import ad.cache.saveConfigToPreferences
import androidx.datastore.preferences.core.edit
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.core.SdkConfig
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CrackleSdkInitTest {
  @Test
  fun storedSettingsStartTheListedAdapterAndTheCallbackWaitsForItsInit() {
    val context = RuntimeEnvironment.getApplication()
    // What an earlier start stored: the config naming the SSPs to start, with its key, and the country.
    val stored = SdkConfig(d = CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf(TestSsp.NAME))), j = "s99=app-key", r = "s99=server-param")
    runBlocking {
      context.dataStore.edit { saveConfigToPreferences(stored, it) }
      SdkPreferences(context).setCountryCode("fr")
    }
    // Only the test adapter is on the class list, so no other adapter's init releases the callback.
    SspClassNames.list.clear()
    SspClassNames.list += TestSsp::class.java.name

    var ran = 0
    CrackleSdk.initialize(context) { ran++ }
    for (i in 0 until 100) if (TestSsp.initCallback == null) Thread.sleep(100)
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(listOf(listOf("app-key", "server-param")), TestSsp.initCalls)
    assertEquals("fr", AdCache.countryCodeRef.get())
    assertEquals(stored.d.backing.toList(), AdCache.config.d.backing.toList())
    assertEquals(0, ran)

    TestSsp.reportInitialized()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, ran)
    assertTrue(AdCache.initializedSsps.containsKey(TestSsp.NAME))

    // Once started, a later call runs its callback at once.
    CrackleSdk.initialize(context) { ran++ }
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(2, ran)
  }
}
