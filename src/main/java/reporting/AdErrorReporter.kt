package reporting

import ad.vast.video.TrackingPinger
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import metrics.AdMetricsCounters
import og.RtbConfig
import org.json.JSONObject
import tech.jalvalor.core_sdk.network.ApiClient
import tech.jalvalor.core_sdk.network.DataState
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk

/**
 * The RTB SDK's server calls: the bid request, bid-response trackers and error logs. The host is
 * a placeholder; ApiClient.baseUrl points runs at another server.
 */
object AdErrorReporter {
    private const val HOST = "https://rtb.adsdk.example"

    /** Set by each bid response: whether error logs are sent. */
    val logEnabled = AtomicBoolean(false)

    /** Asks the RTB server for a bid; adType 1 = banner, 2 = interstitial, 3 = rewarded. */
    suspend fun fetchBid(
        context: Context,
        adUnitId: String,
        floorPrice: Double,
        adType: Int,
        extra: JSONObject?,
    ): DataState<String> {
        val body = JSONObject()
            .put("adUnitId", adUnitId)
            .put("bidFloor", floorPrice)
            .put("adType", adType)
            .put("pubId", AdMetricsCounters.publisherId.get())
            .put("bundle", RtbConfig.app?.bundle ?: context.packageName)
            .put("appVersion", RtbConfig.app?.ver ?: "")
            .put("coppa", CrackleRtbSdk.coppaConsent.get())
            .put("consent", RtbConfig.user.consent)
            .put("gdpr", RtbConfig.regulation.gdpr)
            .put("gpp", RtbConfig.regulation.gpp)
            .put("usPrivacy", RtbConfig.regulation.usPrivacy)
            .put("ext", extra)
        val answer = ApiClient.request(
            "$HOST/rtb/bid", "POST", mapOf("Content-Type" to "application/json"), null, body,
        )
        // An empty answer (204 No Content) is no bid
        return if (answer.data.isNullOrEmpty()) DataState(error = answer.error ?: "no bid") else answer
    }

    /** Fires one bid-response tracker URL; null or empty sends nothing. */
    fun fireTracker(url: String?) {
        if (!url.isNullOrEmpty()) TrackingPinger.fireUrlList(listOf(url))
    }

    /** Fires one bid-response tracker URL, as fireTracker does. */
    fun report(url: String?) = fireTracker(url)

    /** Sends an error log when the last bid response enabled logging. */
    fun report(tag: String, message: String, demandPartner: String) {
        if (!logEnabled.get()) return
        val body = JSONObject().put("tag", tag).put("message", message).put("partner", demandPartner)
        CoroutineScope(Dispatchers.IO).launch {
            ApiClient.request("$HOST/rtb/log", "POST", mapOf("Content-Type" to "application/json"), null, body)
        }
    }
}

/** A bid's impression tracker as the list of URLs a banner fires on its impression; null or empty gives none. */
fun String?.toAdMetricsCounters(): List<String> = if (isNullOrEmpty()) emptyList() else listOf(this)
