package ad.vast.video

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tracking.UrlRetryPinger

class SendUrlPing(private val url: String?) {
    /**
     * A null or empty URL sends nothing, and any failure is swallowed.
     */
    suspend fun run(): Unit = try {
        if (!url.isNullOrEmpty())
            withContext(Dispatchers.IO) { UrlRetryPinger(url) }
        Unit
    } catch (ignored: Throwable) {
    }
}
