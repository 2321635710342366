/*
 * Defers an ad view's SSP selection until it is invoked. It then calls
 * CrackleAdView.adLoader.selectSspAds with the captured sources, unit data, listener and price,
 * plus the onLoaded and onFailed callbacks.
 */
package app.ads

import ad.cache.AdRequestTracker
import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

class AdViewLoadAction(
    val context: Context,
    val sources: List<AdFormat>,
    val adConfig: AdUnitInfo,
    val adViewListener: CrackleAdViewAdListener?,
    val price: Double,
    val onLoaded: () -> Unit,
    val onFailed: () -> Unit,
    val attempt: Int
) : () -> Unit {

    override fun invoke() {
        // A new request id from AdRequestTracker and a new AtomicBoolean(false) are built on every
        // invoke, so two runs of one action never share a flag object; the zeros, new
        // AdRequestInfo, false and internalError are fixed starting values.
        CrackleAdView.adLoader.selectSspAds(
            context,
            sources,
            adConfig,
            AdRequestTracker.newRequestId(),
            adViewListener,
            price,
            false,
            AtomicBoolean(false),
            onLoaded,
            onFailed,
            0,
            0,
            AdRequestInfo(),
            false,
            AdErrors.internalError,
            attempt
        )
    }
}
