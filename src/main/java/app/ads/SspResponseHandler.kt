/*
 * Bridges an SSP response into CrackleAppOpenAd.loader.loadFromSsp for one SSP. The handler is
 * built with the request's fixed state, and when it receives an AdRequestInfo it combines that
 * state with the request's values.
 */
package app.ads

import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import android.content.Context
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP

internal class SspResponseHandler(
    val sspData: Pair<List<String>, List<String>>,
    val ssp: SSP,
    val context: Context,
    val adConfig: AdUnitInfo,
    val adUnit: String,
    val listener: CrackleAdListener?,
    val bidPrice: Double,
    val isTest: Boolean,
    val adLoadSuccess: () -> Unit,
    val width: Int,
    val height: Int,
    val requestId: Int,
    val autoReload: Boolean,
    val revenuePublisherId: String,
    val adFormat: Int,
    val adData: InHouseInfo?,
): (AdRequestInfo) -> Unit {
    /**
     * The bid's unit and price come from the incoming request.
     */
    override fun invoke(request: AdRequestInfo) {
        // Arguments follow the loader's order: the captured fields come first, then the request
        // values and the request itself, then the first list of sspData and the literal true.
        CrackleAppOpenAd.loader.loadFromSsp(
            ssp,
            context,
            adConfig,
            adUnit,
            listener,
            bidPrice,
            isTest,
            adLoadSuccess,
            width,
            height,
            requestId,
            autoReload,
            revenuePublisherId,
            adFormat,
            adData,
            request.placementId,
            request.price,
            request,
            sspData.first,
            true
        )
    }
}
