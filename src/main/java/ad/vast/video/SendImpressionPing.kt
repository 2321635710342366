package ad.vast.video

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import tracking.UrlRetryPinger

class SendImpressionPing(private val url: String?) {

    suspend fun run(): Unit = try {
        // A null or empty URL sends nothing, and any failure is swallowed.
        if (!url.isNullOrEmpty())
            withContext(Dispatchers.IO) { UrlRetryPinger(url) }
        Unit
    } catch (ignored: Throwable) {
    }
}
