/*
 * Routes an app-open load failure to the loader's loadNextSsps, passing the captured position and
 * attempt count. Unlike the ad-view failure handler, it forwards the received AdsError, and the
 * flag before that error is always true on this path.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class AppOpenLoadFailureHandler(
    private val context: Context,
    private val adUnitInfo: AdUnitInfo,
    private val adUnitId: String,
    private val listener: CrackleAdListener?,
    private val revenue: Double,
    private val autoReload: Boolean,
    private val onAdLoaded: () -> Unit,
    private val sspIndex: Int,
    private val adIndex: Int,
    private val adInfo: AdRequestInfo,
    private val attempt: Int
) : (AdsError) -> Unit {
    override fun invoke(adsError: AdsError) {
        CrackleAppOpenAd.loader.loadNextSsps(context, adUnitInfo, adUnitId, listener, revenue, autoReload, onAdLoaded, sspIndex, adIndex, adInfo, true, adsError, attempt)
    }
}
