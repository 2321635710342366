package ad.cache

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.jalvalor.core_sdk.core.NetworkInfo
import tech.jalvalor.core_sdk.core.SdkConfigHolder
import tech.jalvalor.core_sdk.network.ApiClient
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ServerConfigFetchTest {
  private val server = MockWebServer().apply { start() }

  @After
  fun stop() {
    ApiClient.baseUrl = null
    server.shutdown()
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
    assertEquals(5, counted.impressions)

    runBlocking { ServerConfigFetcher(forceFetch = false, bypassInterval = false, context).fetch() }
    val request = server.takeRequest(5, TimeUnit.SECONDS)!!
    assertEquals("POST", request.method)
    assertEquals("/user-module/getServerConfig/false", request.path)
    val body = JSONObject(request.body.readUtf8())
    assertEquals(context.packageName, body.getString("packageName"))
    assertEquals("de", body.getString("countryCode"))
    assertEquals("""[{"a":"house-1","b":2,"c":5}]""", body.getJSONArray("adUnitList").toString())
    assertEquals(listOf(0, 0), listOf(counted.clicks, counted.impressions))
  }
}
