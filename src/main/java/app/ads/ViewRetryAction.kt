/*
 * Starts the banner SSP load over when invoked. It reuses only the SSP list, ad unit, listener,
 * price, load callback and loadIndex.
 */
package app.ads

import ad.cache.AdRequestTracker
import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/** Restarts the banner SSP load with a fresh AdRequestInfo and a timestamp request id. */
class ViewRetryAction(
    val context: Context,
    val ssps: List<AdFormat>,
    val adUnitInfo: AdUnitInfo,
    val listener: CrackleAdViewAdListener?,
    val price: Double,
    val onLoadCallback: () -> Unit,
    val loadIndex: Int
) : () -> Unit {
    override fun invoke(): Unit {
        // A new request id, false, zero index and attempt, an empty AdRequestInfo, false and
        // AdErrors.internalError give a clean first attempt. MediationViewRetryAction instead
        // resumes with the state it is given.
        CrackleAdLoader.adRequestHelper.loadBannerSsps(
            context, ssps, adUnitInfo, AdRequestTracker.newRequestId(), listener, price, false, onLoadCallback,
            0, 0, AdRequestInfo(), false, AdErrors.internalError, loadIndex
        )
        return Unit
    }
}
