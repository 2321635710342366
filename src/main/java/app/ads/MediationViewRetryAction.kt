/*
 * Resumes the banner SSP load once an AdRequestInfo is supplied. It forwards that info to
 * loadBannerSsps along with the request id, indices, error and callbacks fixed at construction.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/** Reloads the banner SSPs with the received request info. */
class MediationViewRetryAction(
    val context: Context,
    val ssps: List<AdFormat>,
    val adUnitInfo: AdUnitInfo,
    val requestId: String,
    val listener: CrackleAdViewAdListener?,
    val price: Double,
    val runOnLoad: Boolean,
    val onImpression: () -> Unit,
    val startIndex: Int,
    val attempt: Int,
    val error: AdsError,
    val loadIndex: Int
) : (AdRequestInfo) -> Unit {
    override fun invoke(requestInfo: AdRequestInfo): Unit {
        // Only requestInfo changes from call to call. True is passed where ViewRetryAction's
        // restart passes false, and the stored error replaces AdErrors.internalError.
        CrackleAdLoader.adRequestHelper.loadBannerSsps(context, ssps, adUnitInfo, requestId, listener, price, runOnLoad, onImpression, startIndex, attempt, requestInfo, true, error, loadIndex)
        return Unit
    }
}
