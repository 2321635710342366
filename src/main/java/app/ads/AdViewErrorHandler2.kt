/*
 * Serves as the failure callback of an ad view load: it casts what it receives to AdsError and
 * restarts loading through AdViewLoader.retryLoad, forwarding every captured request setting
 * unchanged together with that error.
 */
package app.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class AdViewErrorHandler2(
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
    private val attempt: Int,
    private val timeoutMs: Int,
    private val adRequestParams: AdRequestInfo,
    private val refreshInterval: Int
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        // A null or non-AdsError argument makes this cast throw, so no retry is started in that
        // case.
        val adError = p1 as AdsError
        // The shared CrackleAdView.adLoader is used, not a loader held by this handler, and a
        // literal true goes between adRequestParams and the error.
        AdViewLoader.retryLoad(
            CrackleAdView.adLoader, context, adSizes, config, adUnitId,
            listener, price, retry, loadingFlag, onSuccess, onFailure, attempt,
            timeoutMs, adRequestParams, true, adError, refreshInterval
        )
    }
}
