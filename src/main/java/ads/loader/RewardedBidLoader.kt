/*
 * Fetches a bid for a rewarded ad, decodes the JSON into the ad's fields, and then either starts
 * VAST handling on an IO coroutine or prepares the markup directly. A null body is reported as no
 * bid. Any exception while decoding or setting up is reported as an invalid response.
 */
package ads.loader

import android.content.Context
import common.AdErrors
import metrics.AdMetricsCounters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import reporting.AdErrorReporter
import serialization.JsonConfig
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse

class RewardedBidLoader(
    private val context: Context,
    private val ad: CrackleRtbRewardedAd,
    private val price: Double,
) {
    suspend fun load() {
        val cycle = AdErrorReporter.fetchBid(
            context,
            ad.adUnitId,
            price,
            3,
            null,
        )
        val raw = cycle.data
        // Nothing on the ad is changed when no bid came back.
        if (raw == null) {
            ad.listener?.onAdLoadFailed(AdErrors.noBid)
            return
        }
        // Fields set before a throw stay set on the ad even though the failure is reported.
        runCatching {
            val br = JsonConfig.json.decodeFromString(
                BidResponse.serializer(),
                raw,
            )
            ad.bidResponse = br
            ad.adMarkup = br.adm ?: ""
            // This is a global flag: only a value of exactly 1 turns logging on, and any other
            // value turns it off.
            AdErrorReporter.logEnabled.set(br.logEnabled == 1)
            ad.logTarget = br.demandPartner ?: ""
            ad.logTag = AdMetricsCounters.parseTracker(br.impressionTracker ?: "")
            // Only an explicit 0 disables caching. A missing or non-integer value gives null and
            // leaves caching unchanged, while a non-primitive element throws and disables it.
            runCatching {
                val offlineCache = br.customParams
                    ?.get("offline_ad_storage_size")
                    ?.jsonPrimitive
                    ?.intOrNull
                if (offlineCache == 0) {
                    ad.canCacheAssets.set(false)
                }
            }.onFailure { ad.canCacheAssets.set(false) }
            // The match is a case-sensitive prefix, so markup that starts with whitespace takes
            // the else branch. The launched coroutine is not awaited, and its errors are not
            // caught by the outer runCatching.
            if (ad.adMarkup.startsWith("<VAST")) {
                CoroutineScope(Dispatchers.IO).launch {
                    VastParseTimeoutHandler(ad).invoke(this)
                }
            } else {
                // The flag is cleared before prepareAdMarkup runs.
                ad.useBidPath.set(false)
                ad.prepareAdMarkup()
            }
        }.onFailure {
            ad.listener?.onAdLoadFailed(AdErrors.invalidResponse)
        }
    }
}
