/*
 * Requests one banner bid and decodes the JSON into a BidResponse. It stores the markup, format
 * flag, impression trackers and demand partner on the banner view and passes the bid to the
 * callback. Failures go to the view's listener.
 */
package ads.loader

import common.AdErrors
import reporting.AdErrorReporter
import reporting.toAdMetricsCounters
import serialization.JsonConfig.json as bidJson
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse

internal suspend fun CrackleRtbBannerView.fetchBannerBid(
    callback: (BidResponse) -> Unit
) {
    // Null data reports no bid; a parse or callback failure reports INVALID_RESPONSE.
    response = AdErrorReporter.fetchBid(context, adUnitId, floorPrice, 1, requestParams)
    (response.data as String?)?.let { jsonData ->
        try {
            val json = bidJson.decodeFromString(BidResponse.serializer(), jsonData)
            AdErrorReporter.logEnabled.set(json.logEnabled == 1)
            adm = json.adm ?: ""
            // Markup beginning with <VAST is treated as video; anything else, including an empty
            // adm, is flagged as HTML.
            if (adm.startsWith("<VAST")) {
                isHtmlAd.set(false)
            } else {
                isHtmlAd.set(true)
            }
            callback(json)
            impressionTrackers = json.impressionTracker.toAdMetricsCounters()
            demandPartner = json.demandPartner
        } catch (throwable: Throwable) {
            listener?.onAdLoadFailed(AdErrors.invalidResponse)
        }
        // Returning here keeps a present response from also being reported as no bid.
        return
    }
    listener?.onAdLoadFailed(AdErrors.noBid)
}
