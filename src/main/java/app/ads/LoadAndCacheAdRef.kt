/*
 * Starts an interstitial load for a captured CrackleInterstitialAd. It reads the ad's context,
 * adUnitInfo, listener and bidPrice when invoked, not when built.
 */
package app.ads

import ad.cache.AdRequestTracker
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd

// Bound reference to CrackleInterstitialAd.loadAndCacheAd.
class LoadAndCacheAdRef(private val receiver: CrackleInterstitialAd) : () -> Unit {
    override fun invoke() {
        with(receiver) {
            // A new request id is generated on every invocation.
            InterstitialAdLoader.loadInterstitial(context, adUnitInfo, AdRequestTracker.newRequestId(), listener, bidPrice)
        }
    }
}
