/*
 * Tests the upload of per-day ad unit stats against a MockWebServer that keeps every posted body
 * and can refuse chosen calls. One test runs the SDK start on stored settings and checks the
 * batches and the synced flags written back. The other drives AdUnitSaver directly to see a
 * refused batch kept and resent only once the interval has passed.
 */
package ad.cache

import ad.cache.SdkPreferences.Companion.dataStore
import android.os.Looper
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.core.AdUnitStats
import tech.jalvalor.core_sdk.core.KeyedOptions
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.core.SspStats
import tech.jalvalor.core_sdk.core.StatCounters
import tech.jalvalor.core_sdk.core.TrackingEvent
import tech.jalvalor.core_sdk.network.ApiClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class StatsUploadTest {
  private val context = RuntimeEnvironment.getApplication()
  private val hour = 3_600_000L

  /** The bodies posted to saveSDKAdUnitData; the calls whose numbers (from 1) are in [rejected] answer 500. */
  private val posts = CopyOnWriteArrayList<JSONObject>()
  private val rejected = mutableSetOf<Int>()
  private val server = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.path != "/user-module/v2/saveSDKAdUnitData") return MockResponse().setResponseCode(404)
        posts += JSONObject(request.body.readUtf8())
        // posts.size already counts this call, so it is the call's number from 1: with rejected =
        // {2}, the second post gets 500.
        return MockResponse().setResponseCode(if (posts.size in rejected) 500 else 200).setBody("{}")
      }
    }
    start()
  }

  @After
  fun stop() {
    ApiClient.baseUrl = null
    server.shutdown()
  }

  /** The stats key of [days] days ago (the start keeps the last 15 days). */
  private fun dayKey(days: Int) = SimpleDateFormat("dd-MM-yyyy", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() - days * 24 * hour))

  /**
   * Today's stats and two earlier days with 23 ad units between them; the first two units of each
   * day have an SSP entry. Last synced two hours ago.
   */
  private fun storedStats(): TrackingEvent {
    fun <T> list(items: List<T>) = CopyOnWriteListWrapper(CopyOnWriteArrayList(items))
    // Unit i of a day gets the id "<day>/i" and i requests, and only units 1 and 2 carry an SSP
    // entry. The two earlier days therefore hold 12 + 11 = 23 units and 4 SSP entries.
    fun day(key: String, units: Int) = KeyedOptions(key, list((1..units).map { i ->
      AdUnitStats("$key/$i", counters = StatCounters(requests = i.toLong()),
        sspStats = list(if (i <= 2) listOf(SspStats("ssp-$i")) else emptyList()))
    }))
    // Two hours back against the one-hour interval both tests set, so a sync is due on the first
    // run.
    return TrackingEvent(System.currentTimeMillis() - 2 * hour,
      list(listOf(day(AdCache.currentKey(), 4), day(dayKey(2), 12), day(dayKey(1), 11))), "1.2.4")
  }

  private fun sent(key: String, field: String) =
    posts.map { post -> post.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString(field) } } }

  /**
   * Lists earlier days' unit ids and SSP keys whose entries are not marked synced; today is left
   * out.
   */
  private fun unsynced(stats: TrackingEvent) = stats.extras.filter { it.key != AdCache.currentKey() }
    .flatMap { day -> day.options.filter { !it.isSynced }.map { it.adUnitId } + day.options.flatMap { it.sspStats }.filter { !it.isSynced }.map { it.key } }

  @Test
  fun theStartPostsEarlierDaysInBatchesOfTenAndStoresThemSynced() {
    ApiClient.baseUrl = server.url("/").toString()
    // Fresh stored settings (no config refetch), a one-hour sync interval, ad id collection on.
    val config = SdkConfig(a = true, c = hour, q = System.currentTimeMillis())
    runBlocking {
      context.dataStore.edit {
        saveConfigToPreferences(config, it)
        it[SdkPreferences.sdkDataKey] = SdkPreferences.json.encodeToString(TrackingEvent.serializer(), storedStats())
      }
    }
    SspClassNames.list.clear()

    CrackleSdk.initialize(context) {}
    for (i in 0 until 100) if (posts.size < 4) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
    var stored = TrackingEvent()
    for (i in 0 until 50) {
      stored = runBlocking { SdkPreferences(context).getSdkData() }
      if (unsynced(stored).isEmpty()) break
      Thread.sleep(100)
    }

    // 23 units in batches of ten give 10, 10 and 3, followed by a fourth post with no units.
    assertEquals(listOf(10, 10, 3, 0), sent("a", "h").map { it.size })
    // All four SSP entries go in that fourth post.
    assertEquals(listOf(0, 0, 0, 4), sent("b", "i").map { it.size })
    val units = sent("a", "h").flatten()
    assertEquals(23, units.toSet().size)
    assertTrue(units.none { it.startsWith(AdCache.currentKey()) })
    // The day two days back is stored before yesterday, and its first unit leads the first post.
    assertEquals(dayKey(2), posts[0].getJSONArray("a").getJSONObject(0).getString("g"))
    // Unit 1's request count, 1, sent as text.
    assertEquals("1", posts[0].getJSONArray("a").getJSONObject(0).getString("m"))
    // Non-empty here, where the config sets a = true; the next test leaves a at its default and
    // expects "" for the same field.
    assertTrue(posts[0].getJSONArray("a").getJSONObject(0).getString("f").isNotEmpty())
    assertEquals(listOf("ssp-1", "ssp-2", "ssp-1", "ssp-2"), sent("b", "i").flatten())
    assertEquals(emptyList<String>(), unsynced(stored))
    // Today's units are not sent, so none of them is marked synced.
    assertTrue(stored.extras.first { it.key == AdCache.currentKey() }.options.none { it.isSynced })
  }

  @Test
  fun aRejectedBatchStaysUnsyncedAndGoesOutOnTheNextRunOnceTheIntervalHasPassed() {
    ApiClient.baseUrl = server.url("/").toString()
    AdCache.config = SdkConfig(c = hour)
    AdStats.userData = storedStats()
    rejected += 2
    val saver = AdUnitSaver(context, SdkPreferences(context))

    runBlocking { saver.run() }
    val refused = sent("a", "h")[1]
    // Exactly the units of the refused second post are left unsynced.
    assertEquals(refused, unsynced(AdStats.userData))
    assertEquals("", posts[0].getJSONArray("a").getJSONObject(0).getString("f"))

    // Within the interval of the last accepted batch, nothing goes out.
    runBlocking { saver.run() }
    // Still the four posts of the first run.
    assertEquals(4, posts.size)

    // Moving the last sync time two hours back puts the run past the one-hour interval.
    AdStats.userData.timestamp -= 2 * hour
    runBlocking { saver.run() }
    // Exactly one more post, holding only the refused units.
    assertEquals(listOf(refused), sent("a", "h").drop(4))
    assertEquals(emptyList<String>(), unsynced(AdStats.userData))
  }
}
