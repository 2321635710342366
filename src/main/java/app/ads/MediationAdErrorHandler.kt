/*
 * Turns a received AdsError into a continuation of the mediation waterfall by calling
 * MediationLoader.loadWaterfall with every value captured at construction.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean

/** Continues the mediation waterfall with the received error. */
class MediationAdErrorHandler(
    val context: Context,
    val ssps: List<AdFormat>,
    val adUnitInfo: AdUnitInfo,
    val requestId: String,
    val listener: CrackleAdViewAdListener?,
    val price: Double,
    val runOnLoad: Boolean,
    val loadedFlag: AtomicBoolean,
    val onLoadCallback: () -> Unit,
    val onFailureCallback: () -> Unit,
    val startIndex: Int,
    val attempt: Int,
    val requestInfo: AdRequestInfo,
    val loadIndex: Int,
) : (AdsError) -> Unit {
    override fun invoke(adsError: AdsError): Unit {
        // This differs from MediationAdRetryAction's restart in several ways. It keeps requestId,
        // startIndex, attempt, requestInfo and the shared loadedFlag, and it passes true where the
        // restart passes false. It also supplies the received error instead of
        // AdErrors.internalError, so the waterfall resumes rather than starting over.
        MediationLoader.loadWaterfall(
            context, ssps, adUnitInfo, requestId, listener, price, runOnLoad, loadedFlag, onLoadCallback, onFailureCallback,
            startIndex, attempt, requestInfo, true, adsError, loadIndex,
        )
        return Unit
    }
}
