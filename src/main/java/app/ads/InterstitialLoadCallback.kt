/*
 * Receives an AdRequestInfo and continues the interstitial waterfall through
 * InterstitialAdLoader.loadWaterfall, using state captured at construction.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class InterstitialLoadCallback(
    val context: Context,
    val adConfig: AdUnitInfo,
    val adUnit: String,
    val listener: CrackleAdListener?,
    val bidPrice: Double,
    val isTest: Boolean,
    val adLoadSuccess: () -> Unit,
    val requestId: Int,
    val sspIndex: Int,
    val error: AdsError,
    val reloadCount: Int
): (AdRequestInfo) -> Unit {
    /**
     * Only the request comes from the caller. The error and reload count were captured at
     * construction, and the literal true is passed between the request and the error.
     */
    override fun invoke(request: AdRequestInfo) {
        InterstitialAdLoader.loadWaterfall(context, adConfig, adUnit, listener, bidPrice,isTest, adLoadSuccess, requestId, sspIndex, request, true, error, reloadCount)
    }
}
