/*
 * Packages one native SSP request as a no-argument function so it can be run later. Invoking it
 * forwards the captured values to CrackleAdLoader.adRequestHelper.loadNativeSsps.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ads.CrackleAdLoader

class AdLoaderAction(
    val context: Context,
    val adConfig: AdUnitInfo,
    val adUnitId: String,
    val listener: CrackleAdViewAdListener?,
    val price: Double,
    val isTest: Boolean,
    val onComplete: () -> Unit,
    val attempt: Int
) : () -> Unit {

    override fun invoke() {
        // Every run passes two zero integers, a new AdRequestInfo, false and
        // AdErrors.internalError, so only the captured fields such as attempt differ between
        // actions.
        CrackleAdLoader.adRequestHelper.loadNativeSsps(
            context,
            adConfig,
            adUnitId,
            listener,
            price,
            isTest,
            onComplete,
            0,
            0,
            AdRequestInfo(),
            false,
            AdErrors.internalError,
            attempt
        )
    }
}
