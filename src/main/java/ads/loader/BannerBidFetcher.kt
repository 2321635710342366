package ads.loader

import bidding.AdErrorReporter
import parsing.bidJson
import reporting.AdLoadError
import reporting.toAdMetricsCounters
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse

/**
 * The callback runs before impressionTrackers and demandPartner are set, so it must not read them.
 */
internal suspend fun CrackleRtbBannerView.fetchBannerBid(
    callback: (BidResponse) -> Unit
) {
    // Null data reports NO_DATA; a parse or callback failure reports INVALID_RESPONSE.
    response = AdErrorReporter.fetchBid(context, adUnitId, floorPrice, 1, requestParams)
    (response.data as String?)?.let { jsonData ->
        try {
            val json = bidJson.decodeFromString(BidResponse.serializer(), jsonData)
            AdErrorReporter.isLogEnabled.set(json.logEnabled == 1)
            adm = json.adm
            // Only markup starting exactly with "<VAST" counts as video; leading whitespace makes
            // it HTML.
            if (adm.startsWith("<VAST")) {
                isHtmlAd.set(false)
            } else {
                isHtmlAd.set(true)
            }
            callback(json)
            impressionTrackers = json.impressionTracker.toAdMetricsCounters()
            demandPartner = json.demandPartner
        } catch (throwable: Throwable) {
            listener?.onAdLoadFailed(AdLoadError.INVALID_RESPONSE)
        }
        return
    }
    listener?.onAdLoadFailed(AdLoadError.NO_DATA)
}
