/*
 * Starts a new interstitial load with the receiver's context, ad unit, listener and bid price,
 * each call getting a fresh request id from AdRequestTracker.
 */
package app.ads

import ad.cache.AdRequestTracker
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd

class InterstitialLoadAndCacheRef(private val receiver: CrackleInterstitialAd) : () -> Unit {
    override fun invoke() {
        val context = receiver.context
        val adUnit = receiver.adUnitInfo
        InterstitialAdLoader.loadInterstitial(
            context,
            adUnit,
            AdRequestTracker.newRequestId(),
            receiver.listener,
            receiver.bidPrice
        )
    }
}
