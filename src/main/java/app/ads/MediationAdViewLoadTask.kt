/*
 * Starts a mediation waterfall for an ad view as a no-argument callback, forwarding the captured
 * sizes, unit, id, listener, price, retry flag, loading flag and both result callbacks to
 * MediationLoader.loadWaterfall.
 */
package app.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class MediationAdViewLoadTask(
    private val context: Context,
    private val adSizes: List<AdFormat>,
    private val config: AdUnitInfo,
    private val adUnitId: String,
    private val listener: CrackleAdViewAdListener?,
    private val price: Double,
    private val retry: Boolean,
    private val loadingFlag: AtomicBoolean,
    private val onSuccess: ImpressionCallback,
    private val onFailure: ImpressionCallback,
    private val attempt: Int
) :
    ImpressionCallback {
    override fun invoke() {
        // Each run begins from the same values: two zeros, a new empty AdRequestInfo, false and
        // AdErrors.internalError; only attempt comes from construction.
        MediationLoader.loadWaterfall(
            context, adSizes, config, adUnitId,
            listener, price, retry, loadingFlag, onSuccess, onFailure,
            0, 0, AdRequestInfo(), false,
            AdErrors.internalError, attempt
        )
    }
}
