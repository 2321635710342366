/*
 * Captures the arguments for selecting SSP ads for an ad view and replays them once an
 * AdRequestInfo arrives, so a caller can pass it as a plain callback.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean

class AdViewShowLambda(
    val context: Context,
    val adList: List<AdFormat>,
    val config: AdUnitInfo,
    val adUnitId: String,
    val listener: CrackleAdViewAdListener?,
    val price: Double,
    val isBidding: Boolean,
    val loaded: AtomicBoolean,
    val onShown: () -> Unit,
    val onFinished: () -> Unit,
    val width: Int,
    val height: Int,
    val adsError: AdsError,
    val retryCount: Int,
) : (AdRequestInfo) -> Unit {
    override fun invoke(adRequestInfo: AdRequestInfo) {
        // The loaded flag is passed by reference, so any change selectSspAds makes to it is
        // visible to whoever built this object; true is a fixed argument.
        CrackleAdView.adLoader.selectSspAds(context, adList, config, adUnitId, listener, price, isBidding, loaded, onShown, onFinished, width, height, adRequestInfo, true, adsError, retryCount)
    }
}
