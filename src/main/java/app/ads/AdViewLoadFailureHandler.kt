/*
 * Turns an ad-view load failure into another pass through AdViewLoader.loadWithSequence, using
 * exactly the state captured at construction. The received AdsError is ignored, so every failure,
 * whatever its cause, takes the same path.
 */
package app.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class AdViewLoadFailureHandler(
    private val context: Context,
    private val orderedSources: List<AdFormat>,
    private val adUnitInfo: AdUnitInfo,
    private val adUnitId: String,
    private val listener: CrackleAdViewAdListener?,
    private val revenue: Double,
    private val autoReload: Boolean,
    private val isLoadedFutureExternal: AtomicBoolean,
    private val onAdLoaded: () -> Unit,
    private val onAdFailedToLoad: () -> Unit,
    private val sspIndex: Int,
    private val adIndex: Int,
    private val timeLimitMs: Int,
    private val adInfo: AdRequestInfo,
    private val shouldUpdateSsp: Boolean,
    private val externalAdInfoId: String,
    private val attempt: Int,
    private val inHouseInfo: InHouseInfo?
) : (AdsError) -> Unit {
    override fun invoke(adsError: AdsError) {
        // sspIndex and adIndex are forwarded exactly as captured; this handler does not advance
        // them itself.
        AdViewLoader.loadWithSequence(context, orderedSources, adUnitInfo, adUnitId, listener, revenue, autoReload, isLoadedFutureExternal, onAdLoaded, onAdFailedToLoad, sspIndex, adIndex, timeLimitMs, adInfo, shouldUpdateSsp, externalAdInfoId, attempt, inHouseInfo)
    }
}
