/*
 * Sends GET requests to a URL until one returns HTTP 200 or the caller's shared attempt counter
 * reaches maxAttempts, with exponential backoff between tries. The result is true only on a 200.
 * Failed attempts and a malformed URL yield false, while coroutine cancellation is rethrown.
 */
package tracking

import kotlin.jvm.internal.Ref
import kotlin.math.pow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun pingUrlWithRetry(
    urlString: String,
    attempts: Ref.IntRef,
    maxAttempts: Int
): Boolean {
    var connection: HttpURLConnection? = null

    runCatching {
        val url = URL(urlString)

        while (attempts.element < maxAttempts) {
            // Swallows errors from a single attempt so the loop can retry.
            runCatching {
                connection = url.openConnection() as HttpURLConnection
                connection?.apply {
                    addRequestProperty("Connection", "close")
                    requestMethod = "GET"
                    connect()
                }

                if (connection?.responseCode == HttpURLConnection.HTTP_OK) {
                    connection?.disconnect()
                    return true
                }
            }

            connection?.disconnect()

            // Exponential backoff before the next attempt
            delay(1_000L * (2.0.pow(attempts.element)).toLong())
            attempts.element++
        }
    }.onFailure { if (it is CancellationException) throw it }

    connection?.disconnect()
    return false
}
