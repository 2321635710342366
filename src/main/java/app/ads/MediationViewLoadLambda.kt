/*
 * Defers a mediation view request. Invoking it calls requestAdUnit on the captured view with the
 * ad unit id first and the cached unit second.
 */
package app.ads

import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdUnitInfo

class MediationViewLoadLambda(
    private val adView: CrackleMediationAdView,
    private val cachedAd: AdUnitInfo,
    private val adUnitId: String
) : () -> Unit {
    override fun invoke() {
        adView.requestAdUnit(adUnitId, cachedAd)
    }
}
