/*
 * Continues a mediation waterfall once an AdRequestInfo is available. All other state is captured
 * when the handler is built, and invoking it forwards that state together with the received
 * requestInfo to MediationLoader.loadWaterfall.
 */
package app.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class MediationViewLoadHandler(
    val context: Context,
    val list: List<AdFormat>,
    val adConfig: AdUnitInfo,
    val adUnitId: String,
    val listener: CrackleAdViewAdListener?,
    val price: Double,
    val isTest: Boolean,
    val loadedFlag: AtomicBoolean,
    val onShown: () -> Unit,
    val onFailed: () -> Unit,
    val requestCount: Int,
    val sspIndex: Int,
    val error: AdsError,
    val attempt: Int
) : (AdRequestInfo) -> Unit {

    override fun invoke(requestInfo: AdRequestInfo) {
        // The same loadedFlag instance is handed on, so a later step that sets it is seen by every
        // holder of that flag; requestCount, sspIndex, error and attempt carry over unchanged, and
        // the boolean after requestInfo is fixed to true.
        MediationLoader.loadWaterfall(
            context,
            list,
            adConfig,
            adUnitId,
            listener,
            price,
            isTest,
            loadedFlag,
            onShown,
            onFailed,
            requestCount,
            sspIndex,
            requestInfo,
            true,
            error,
            attempt
        )
    }
}
