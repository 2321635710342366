package ads.loader

import common.AdErrors
import metrics.AdMetricsCounters
import reporting.AdErrorReporter
import serialization.JsonConfig
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse

/**
 * Fetches a bid response from the network, parses it, populates [ad] state,
 * then either starts loading the VAST markup or prepares a non-VAST ad.
 */
class BidResponseLoader(
    private val context: Context,
    private val ad: CrackleRtbInterstitialAd,
    private val price: Double,
) {
    suspend fun load() {
        val data =
            AdErrorReporter.fetchBid(context, ad.adUnitId, price, 2, null).data ?: run {
                ad.listener?.onAdLoadFailed(AdErrors.noBid)
                return
            }

        try {
            val json = JsonConfig.json
            val response =
                json.decodeFromString(
                    BidResponse.serializer(),
                    data,
                )

            // Populate state from bid response
            ad.bidResponse = response
            // A missing adm becomes "", which has no "<VAST" and so takes the non-VAST path.
            ad.adMarkup = response.adm ?: ""
            AdErrorReporter.logEnabled.set(response.logEnabled == 1)
            ad.logFilePath = response.demandPartner ?: ""
            ad.logTag = AdMetricsCounters.parseTracker(response.impressionTracker ?: "")

            // Offline storage is turned off when the bid sets its size to 0
            try {
                val cacheSize =
                    response.customParams?.get("offline_ad_storage_size")?.jsonPrimitive?.intOrNull
                // Only an explicit 0 turns caching off. A missing or non-integer value leaves the
                // setting as it was. A value that is not a JSON primitive throws, and that also
                // turns caching off.
                if (cacheSize == 0) ad.cacheEnabled.set(false)
            } catch (_: Throwable) {
                ad.cacheEnabled.set(false)
            }

            // VAST is detected by a plain substring check. The VAST job runs on its own IO scope,
            // so its errors are not caught below.
            if (ad.adMarkup.contains("<VAST")) {
                // VAST markup is loaded on the IO dispatcher
                ad.directDisplay.set(true)
                CoroutineScope(Dispatchers.IO).launch { InterstitialLoadJob(ad).run(this) }
            } else {
                // Non-VAST markup
                ad.directDisplay.set(false)
                ad.prepareDirectAd()
            }
        } catch (_: Throwable) {
            // Both parse errors and errors from prepareDirectAd() are reported as LOAD_EXCEPTION.
            ad.listener?.onAdLoadFailed(AdErrors.invalidResponse)
        }
    }
}
