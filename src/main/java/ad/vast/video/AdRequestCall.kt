package ad.vast.video

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import tech.jalvalor.cracklertbsdk.vast.VastAd
import tech.jalvalor.cracklertbsdk.vast.VastParser

/** Parses the VAST markup of a bid, giving up after timeoutSeconds (null: no ad). */
class AdRequestCall(private val adm: String, private val timeoutSeconds: Int) {
    suspend fun execute(): VastAd? = withTimeoutOrNull(timeoutSeconds * 1000L) {
        withContext(Dispatchers.IO) { VastParser.parse(adm) }
    }
}
