/*
 * Starts the mediation waterfall over when invoked, building new per-run state instead of reusing
 * state from an earlier run.
 */
package app.ads

import ad.cache.AdRequestTracker
import android.content.Context
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import java.util.concurrent.atomic.AtomicBoolean

/** Restarts the mediation waterfall with AtomicBoolean(false) and a fresh AdRequestInfo. */
class MediationAdRetryAction(
    val context: Context,
    val ssps: List<AdFormat>,
    val adUnitInfo: AdUnitInfo,
    val listener: CrackleAdViewAdListener?,
    val price: Double,
    val onLoadCallback: () -> Unit,
    val onFailureCallback: () -> Unit,
    val loadIndex: Int
) : () -> Unit {
    override fun invoke(): Unit {
        // A new AtomicBoolean(false) means no loaded flag is shared with any earlier run. The new
        // request id, zero index and attempt, empty AdRequestInfo and AdErrors.internalError
        // likewise begin from index 0.
        MediationLoader.loadWaterfall(
            context, ssps, adUnitInfo, AdRequestTracker.newRequestId(), listener, price, false, AtomicBoolean(false), onLoadCallback, onFailureCallback,
            0, 0, AdRequestInfo(), false, AdErrors.internalError, loadIndex
        )
        return Unit
    }
}
