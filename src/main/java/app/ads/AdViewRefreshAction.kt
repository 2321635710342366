/*
 * A deferred refresh: running it asks the captured ad view to request an ad again with the same
 * unit id and config.
 */
package app.ads

import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.core.AdUnitInfo

class AdViewRefreshAction(
    private val adView: CrackleAdView,
    private val adConfig: AdUnitInfo,
    private val adUnitId: String
) : () -> Unit {
    override fun invoke() {
        adView.requestAd(adUnitId, adConfig)
    }
}
