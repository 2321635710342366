/*
 * Tests the SDK's encrypted fetches against a MockWebServer. encryptedAnswer seals a JSON text the
 * way the SDK reads it, serve maps path prefixes to answers and queues every request, and
 * nextRequest waits for a matching one. The cases cover the start-up config fetch, its stored copy
 * and the adapter start, a broken tag leaving the config as it was, and the in-house server info
 * answer. They also cover the upload and reset of in-house counts and how impressions and clicks
 * are tallied.
 */
package ad.cache

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import tech.jalvalor.core_sdk.CrackleSdk
import tech.jalvalor.core_sdk.TestSsp
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.NetworkInfo
import tech.jalvalor.core_sdk.core.SdkConfigHolder
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.core.TrackingEvent
import tech.jalvalor.core_sdk.network.ApiClient
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The key a test sets for the server's encrypted answers (ApiClient.configKey). */
const val TEST_CONFIG_KEY = "test-config-key-0123456789abcdef"

/**
 * A server answer as the SDK takes it: plain encrypted with AES/GCM (128-bit tag) under
 * TEST_CONFIG_KEY, Base64, with the 16-character IV put in at offset 19 (SdkStringUtils.splitKeyAndIv).
 * brokenTag changes the tag's last byte.
 */
fun encryptedAnswer(plain: String, brokenTag: Boolean = false): String {
  val iv = "iv-0123456789abc"
  val cipher = Cipher.getInstance("AES/GCM/NoPadding")
  // The key is 32 ASCII characters, so this is AES-256. The IV's 16 characters fill the slot
  // splitKeyAndIv expects, and doFinal appends the 128-bit tag to the ciphertext.
  cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(TEST_CONFIG_KEY.toByteArray(), "AES"), GCMParameterSpec(128, iv.toByteArray()))
  val sealed = cipher.doFinal(plain.toByteArray())
  // The tag sits at the end of the output, so bumping the last byte makes GCM decryption fail its
  // tag check.
  if (brokenTag) sealed[sealed.size - 1] = (sealed.last() + 1).toByte()
  val text = Base64.getEncoder().encodeToString(sealed)
  // The sealed output is at least 16 bytes, which is 24 Base64 characters, so offset 19 always
  // exists. For "{}" it is 18 bytes and still 24 characters.
  return text.substring(0, 19) + iv + text.substring(19)
}

@RunWith(RobolectricTestRunner::class)
class ServerConfigFetchTest {
  private val server = MockWebServer().apply { start() }

  private val requests = LinkedBlockingQueue<RecordedRequest>()

  @After
  fun stop() {
    ApiClient.baseUrl = null
    ApiClient.configKey = null
    server.shutdown()
  }

  /** Answers each path with its text (404 for others) and records every request. */
  private fun serve(vararg answers: Pair<String, () -> String>) {
    server.dispatcher = object : Dispatcher() {
      // Runs on the server's thread for each request, so the queue is the hand-off to the test
      // thread.
      override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        // The first pair whose path is a prefix of the request wins. The answer lambda is called
        // per request, so a test that reassigns the text it captures changes later answers.
        val answer = answers.firstOrNull { request.path!!.startsWith(it.first) } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setBody(answer.second())
      }
    }
    ApiClient.baseUrl = server.url("/").toString()
    ApiClient.configKey = TEST_CONFIG_KEY
  }

  private fun nextRequest(path: String, bodyHolds: String = ""): RecordedRequest {
    // Up to 100 rounds of idling the main looper and waiting 100 ms, about ten seconds; requests
    // that don't match are dropped from the queue.
    repeat(100) {
      shadowOf(Looper.getMainLooper()).idle()
      requests.poll(100, TimeUnit.MILLISECONDS)?.let {
        // The body Buffer is read from a clone so the returned request's body stays readable.
        if (it.path!!.startsWith(path) && it.body.clone().readUtf8().contains(bodyHolds)) return it
      }
    }
    throw AssertionError("no request to $path holding $bodyHolds")
  }

  /** An ad unit of the config answer, keyed as the first commit reads it: every number 0 but its id, lists and networks. */
  private fun adUnit(id: String) = JSONObject().apply {
    // That is 66 keys set to "0": 1, 3 to 23, 25 to 63, and five more from 65 to 70.
    for (key in listOf(1) + (3..23) + (25..63) + listOf(65, 66, 68, 69, 70)) put("$key", "0")
    put("1", id).put("6", "[1]").put("7", "[0]").put("12", JSONArray())
  }

  @Test
  fun theStartFetchesTheEncryptedConfigStoresItAndStartsTheAdaptersItListsAndABrokenTagKeepsIt() {
    val context = RuntimeEnvironment.getApplication()
    val config = JSONObject().apply {
      for (key in 0..31) put("$key", "0")
      // On, the two units, their path prefix, the SSP list, the SSP keys and parameters, error logs on, volume 1.
      put("0", "1").put("1", JSONArray().put(adUnit("INT_home")).put(adUnit("RWD_level"))).put("4", "/net/").put("5", TestSsp.NAME)
        .put("11", "s99=app-key").put("16", "true").put("17", "s99=server-param").put("20", "1.0").put("28", "").put("29", "")
    }
    // A var, since the dispatcher's lambda reads it on every request and the test swaps in a
    // broken answer later.
    var answer = encryptedAnswer(config.toString())
    serve("/user-module/getApi" to { answer }, "/logger/" to { "{}" })
    SspClassNames.list.clear()
    SspClassNames.list += TestSsp::class.java.name
    // The device is online, so the start fetches the config at once.
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)

    CrackleSdk.initialize(context) {}
    assertTrue(nextRequest("/user-module/getApi").path!!.contains("packageName=" + context.packageName))
    // Waits up to ten seconds, in 100 ms steps, for the first init call to be recorded.
    repeat(100) { if (TestSsp.initCalls.isEmpty()) Thread.sleep(100) }
    // The two values follow the "s99=" prefix of keys 11 and 17: "s99=app-key" gives "app-key".
    assertEquals(listOf(listOf("app-key", "server-param")), TestSsp.initCalls)
    val fetched = AdCache.config
    assertEquals(listOf(TestSsp.NAME), fetched.d.backing.toList())
    val units = fetched.b.backing.filter { it.b == "INT_home" || it.b == "RWD_level" }
    // Each unit's path is key 4's "/net/" joined to its id, for example "/net/INT_home".
    assertEquals(listOf("Interstitial" to "/net/INT_home", "Rewarded" to "/net/RWD_level"), units.map { it.a to it.c })

    // A restart reads the stored config back.
    AdCache.config = defaultConfig()
    // The in-memory config was just replaced, so matching ids here can only come from the stored
    // copy.
    assertEquals(fetched.b.backing.map { it.b }, runBlocking { SdkPreferences(context).getAdUnits() }.b.backing.map { it.b })
    AdCache.config = fetched

    // put changes config itself, so the SSP key now reads "14". The checks below must not find
    // that value stored.
    answer = encryptedAnswer(config.put("5", "14").toString(), brokenTag = true)
    runBlocking { FetchRetryCoroutine(context, 1).invoke(this) }
    nextRequest("/logger/", "RESPONSE_DECRYPT_ERROR")
    assertSame(fetched, AdCache.config)
    assertEquals(listOf(TestSsp.NAME), runBlocking { SdkPreferences(context).getAdUnits() }.d.backing.toList())
  }

  @Test
  fun anInHouseAnswerFillsTheServerInfoAndAnEmptyOneKeepsIt() {
    val context = RuntimeEnvironment.getApplication()
    // Numbers arrive as text. The expected values below show "2,3" giving 2 and 3, "1.5" giving
    // 1.5 and "7" giving 7.
    val ad = JSONObject("""{"a":"house-1","b":"b","c":"c","d":"image","e":"e","f":"f","g":"2,3","h":"10,20","i":"1.5","j":"j","k":"k","l":"l","m":"7"}""")
    var answer = encryptedAnswer(JSONObject().put("a", "6,12").put("b", JSONArray().put(ad)).toString())
    serve("/user-module/getServerConfig" to { answer })

    runBlocking { ServerConfigFetcher(forceFetch = false, bypassInterval = true, context).fetch() }
    val stored = AdCache.serverInfo
    val info = stored.signedPayload.backing.single()
    assertEquals(listOf("house-1", "image", 2, 3, 1.5, 7), listOf(info.a, info.d, info.g, info.h, info.k, info.o))

    // An empty object must leave both the in-memory server info and its stored copy as they were.
    answer = encryptedAnswer("{}")
    runBlocking { ServerConfigFetcher(forceFetch = false, bypassInterval = true, context).fetch() }
    assertSame(stored, AdCache.serverInfo)
    assertEquals(listOf("house-1"), runBlocking { SdkPreferences(context).getServerInfo() }.signedPayload.backing.map { it.a })
  }

  @Test
  fun theFetchSendsTheInHouseCountsAndTakesOffWhatWasSentOnceAnswered() {
    val context = RuntimeEnvironment.getApplication()
    ApiClient.baseUrl = server.url("/").toString()
    AdCache.countryCodeRef.set("de")
    val counted = NetworkInfo("house-1", clicks = 2, impressions = 5)
    AdStats.inHouseData = SdkConfigHolder(CopyOnWriteListWrapper(CopyOnWriteArrayList(listOf(counted, NetworkInfo("house-2")))))
    server.enqueue(MockResponse().setResponseCode(503))
    server.enqueue(MockResponse().setBody("[]"))

    // Unanswered, the counts stay to be sent again.
    runBlocking { ServerConfigFetcher(forceFetch = false, bypassInterval = false, context).fetch() }
    server.takeRequest(5, TimeUnit.SECONDS)!!
    // The failed answer leaves the counts in place to go out again.
    assertEquals(5, counted.impressions)

    runBlocking { ServerConfigFetcher(forceFetch = false, bypassInterval = false, context).fetch() }
    val request = server.takeRequest(5, TimeUnit.SECONDS)!!
    assertEquals("POST", request.method)
    assertEquals("/user-module/getServerConfig/false", request.path)
    val body = JSONObject(request.body.readUtf8())
    assertEquals(context.packageName, body.getString("packageName"))
    assertEquals("de", body.getString("countryCode"))
    // house-1's 2 clicks and 5 impressions go out under b and c, and house-2 is absent.
    assertEquals("""[{"a":"house-1","b":2,"c":5}]""", body.getJSONArray("adUnitList").toString())
    assertEquals(listOf(0, 0), listOf(counted.clicks, counted.impressions))
  }

  @Test
  fun anInHouseClickCountsWhileTheConfigIsFreshAndAnotherSspsImpressionCountsNoInHouseImpression() {
    val context = RuntimeEnvironment.getApplication()
    val config = AdCache.config
    AdCache.config = config.copy(q = System.currentTimeMillis())
    AdStats.userData = TrackingEvent()
    AdStats.inHouseData = SdkConfigHolder()
    AdStats.recordSspRequest("INT_home", "5", false)
    AdStats.recordImpression("INT_home", null, context, "5")
    AdStats.recordClick(context, "13", InHouseInfo(a = "house-1"))
    val done = CountDownLatch(1)
    // The test relies on this task running after the work the three recordings queued; the latch
    // waits up to five seconds.
    TaskExecutor.runUserDataTask { done.countDown() }
    assertTrue(done.await(5, TimeUnit.SECONDS))
    AdCache.config = config

    assertEquals(listOf("house-1" to 1), AdStats.inHouseData.items.backing.map { it.key to it.clicks })
    val unit = AdStats.userData.extras.backing.single().options.backing.single()
    val ssp = unit.sspStats.backing.single()
    // The impression came through SSP "5" with no in-house info, so the unit and the SSP each
    // count one and both in-house counters stay 0.
    assertEquals(listOf(1L, 1L, 0L, 0L), listOf(unit.counters.impressions, ssp.counters.impressions, unit.inHouseCounters.impressions, ssp.inHouseCounters.impressions))
  }
}
