/*
 * Turns an ad-view load failure into a retry through
 * CrackleAdLoader.adRequestHelper.loadNativeSsps, passing along the request state captured at
 * construction together with the received error.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class AdViewErrorHandler(
    val context: Context,
    val adConfig: AdUnitInfo,
    val adUnit: String,
    val adViewListener: CrackleAdViewAdListener?,
    val bidPrice: Double,
    val adOptions: Boolean,
    val adLoadSuccess: () -> Unit,
    val requestId: Int,
    val latencyDuration: Int,
    val adRequest: AdRequestInfo,
    val dialogFlag: Int
) : (AdsError) -> Unit {
    /**
     * Only the error changes from call to call; every other argument is fixed when the handler is
     * built, so repeated failures reuse the same request, bid price and callbacks.
     */
    override fun invoke(error: AdsError) {
        CrackleAdLoader.adRequestHelper.loadNativeSsps(
            context,
            adConfig,
            adUnit,
            adViewListener,
            bidPrice,
            adOptions,
            adLoadSuccess,
            requestId,
            latencyDuration,
            adRequest,
            true,
            error,
            dialogFlag
        )
    }
}
