/*
 * Checks the error reporter against a MockWebServer. A report is posted as a JSON array to the
 * fail-log endpoint, and a failed post leaves the log queued so the next report carries it too.
 * With the config's w set to false, nothing is sent or queued. Each test points ApiClient at its
 * own server, and stop() clears that address afterward.
 */
package ad.cache

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.core_sdk.core.SdkConfig
import tech.jalvalor.core_sdk.network.ApiClient
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ErrorReportTest {
  private val server = MockWebServer().apply { start() }

  @After
  fun stop() {
    ApiClient.baseUrl = null
    server.shutdown()
  }

  @Test
  fun anErrorReachesTheFailLogEndpointAndLeavesTheQueueOnlyOnAnAnswer() {
    ApiClient.baseUrl = server.url("/").toString()
    AdCache.config = SdkConfig(w = true)
    AdCache.packageName.set("com.example.app")
    // Answers are served in order: the first post gets 500, the second an empty JSON object.
    server.enqueue(MockResponse().setResponseCode(500))
    server.enqueue(MockResponse().setBody("{}"))

    ErrorReporter.reportError("boom", "LOAD_EXCEPTION", "7")
    val first = server.takeRequest(10, TimeUnit.SECONDS)!!
    assertEquals("POST", first.method)
    assertEquals("/logger/v1/saveAdFailLog", first.path)
    val log = JSONArray(first.body.readUtf8()).getJSONObject(0)
    assertEquals("boom", log.getString("errorMsg"))
    assertEquals("7", log.getString("errorCode"))
    assertEquals("LOAD_EXCEPTION", log.getString("type"))
    assertEquals("com.example.app", log.getString("adId"))
    assertEquals("0.1.2.4", log.getString("version"))
    assertTrue(log.getString("requestBody").contains("&apiLevel="))

    // The failed send keeps the log, so the next report carries both.
    ErrorReporter.reportError("again", "LOAD_EXCEPTION")
    val second = server.takeRequest(10, TimeUnit.SECONDS)!!
    // The kept "boom" log plus the new "again" one.
    assertEquals(2, JSONArray(second.body.readUtf8()).length())
    // The queue is emptied after the server answers, so this polls up to 50 times, about five
    // seconds, before asserting.
    for (i in 0 until 50) if (ErrorReporter.pendingLogs.isNotEmpty()) Thread.sleep(100)
    assertTrue(ErrorReporter.pendingLogs.isEmpty())
  }

  @Test
  fun nothingIsSentWhileErrorLoggingIsOff() {
    ApiClient.baseUrl = server.url("/").toString()
    AdCache.config = SdkConfig(w = false)
    ErrorReporter.reportError("boom", "LOAD_EXCEPTION")
    // takeRequest returns null once its one-second wait passes with no request.
    assertEquals(null, server.takeRequest(1, TimeUnit.SECONDS))
    assertTrue(ErrorReporter.pendingLogs.isEmpty())
  }
}
