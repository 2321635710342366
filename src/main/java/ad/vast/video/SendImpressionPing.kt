/*
 * Sends an impression URL through pingUrlWithRetry on the IO dispatcher, passing a new Ref.IntRef
 * and 3; a null or empty URL sends nothing, and any failure is swallowed.
 */
package ad.vast.video

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref
import tracking.pingUrlWithRetry

class SendImpressionPing(private val url: String?) {

    suspend fun run(): Unit = try {
        if (!url.isNullOrEmpty())
            withContext(Dispatchers.IO) { pingUrlWithRetry(url, Ref.IntRef(), 3) }
        Unit
    } catch (ignored: Throwable) {
    }
}
