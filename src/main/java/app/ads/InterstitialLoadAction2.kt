/*
 * Holds one interstitial waterfall request as a no-argument function. Invoking it calls
 * CrackleInterstitialAd.loader.loadWaterfall with the captured context, unit data, id, listener,
 * price, test flag and completion callback.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class InterstitialLoadAction2(
    val context: Context,
    val adConfig: AdUnitInfo,
    val adUnitId: String,
    val listener: CrackleAdListener?,
    val price: Double,
    val isTest: Boolean,
    val onComplete: () -> Unit,
    val attempt: Int
) : () -> Unit {

    override fun invoke() {
        // Every run passes two zero integers, a new AdRequestInfo, false and
        // AdErrors.internalError, so only attempt and the captured fields differ.
        CrackleInterstitialAd.loader.loadWaterfall(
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
