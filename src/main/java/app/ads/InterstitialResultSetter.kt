/*
 * Stores each CacheAd it is given into the held interstitial's cachedAd, so the latest call wins.
 */
package app.ads

import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd

class InterstitialResultSetter(private val ad: CrackleInterstitialAd) : (CacheAd) -> Unit {
    override fun invoke(p1: CacheAd) {
        // The ad's cachedAd is replaced.
        ad.cachedAd = p1
    }
}
