/*
 * Wraps a native-SSP load as a function of AdRequestInfo, capturing every other argument at
 * construction so the request info can be supplied later.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class AdViewLoadLambda(
    val context: Context,
    val config: AdUnitInfo,
    val adUnitId: String,
    val adViewListener: CrackleAdViewAdListener?,
    val price: Double,
    val isBidding: Boolean,
    val onLoaded: () -> Unit,
    val width: Int,
    val height: Int,
    val adsError: AdsError,
    val retryCount: Int,
) : (AdRequestInfo) -> Unit {
    override fun invoke(adRequestInfo: AdRequestInfo) {
        // Forwards every captured field plus the incoming request info to loadNativeSsps, with a
        // fixed true placed between adRequestInfo and adsError.
        CrackleAdLoader.adRequestHelper.loadNativeSsps(context, config, adUnitId, adViewListener, price, isBidding, onLoaded, width, height, adRequestInfo, true, adsError, retryCount)
    }
}
