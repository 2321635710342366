/*
 * Retries an app-open load through a single SSP using a bid carried in the received AdRequestInfo.
 * It reads the bid id and bid price from that info and forwards them with the captured load state
 * to CrackleAppOpenAd.loader.loadFromSsp.
 */
package app.ads

import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import android.content.Context
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/** Retries the AppOpen load via the SSP with the received request info's bid. */
class SspBidRetryAction(
    val resultPair: Pair<List<String>, List<String>>,
    val ssp: SSP,
    val outerContext: Context,
    val adUnitInfo: AdUnitInfo,
    val adUnitId: String,
    val listener: CrackleAdListener?,
    val price: Double,
    val isBidding: Boolean,
    val onImpression: () -> Unit,
    val loadIndex: Int,
    val attempt: Int,
    val maxAttempts: Int,
    val bidRequest: Boolean,
    val networkName: String,
    val timeoutMs: Int,
    val inHouseInfo: InHouseInfo?,
) : (AdRequestInfo) -> Unit {
    override fun invoke(adRequestInfo: AdRequestInfo): Unit {
        // The bid id is taken from the request info's placementId field, and adRequestInfo.price
        // is passed alongside the stored price rather than replacing it.
        val bidId = adRequestInfo.placementId
        // Only resultPair.first is forwarded, as the SSP list argument.
        val ssps = resultPair.first
        CrackleAppOpenAd.loader.loadFromSsp(
            ssp, outerContext, adUnitInfo, adUnitId, listener, price, isBidding, onImpression,
            loadIndex, attempt, maxAttempts, bidRequest, networkName, timeoutMs, inHouseInfo, bidId, adRequestInfo.price,
            adRequestInfo, ssps, true
        )
        return Unit
    }
}
