/*
 * Wraps one call to the ad-view loader's SSP selection as a no-argument action, so it can go
 * wherever a plain callback is expected.
 */
package app.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class AdViewInternalErrorAction(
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
    private val timeLimitMs: Int
) : () -> Unit {
    override fun invoke() {
        // Each run restarts selection with both indexes at zero, a new AdRequestInfo, a false flag
        // and the internal-error value; every other captured value is forwarded unchanged.
        CrackleAdView.adLoader.selectSspAds(context, orderedSources, adUnitInfo, adUnitId, listener, revenue, autoReload, isLoadedFutureExternal, onAdLoaded, onAdFailedToLoad, 0, 0, AdRequestInfo(), false, AdErrors.internalError, timeLimitMs)
    }
}
