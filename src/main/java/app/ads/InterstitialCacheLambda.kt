/*
 * Records an impression for a cached interstitial, taking the context from the ad and the b,
 * in-house info and SSP from the cache entry.
 */
package app.ads

import ad.cache.AdStats
import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd

class InterstitialCacheLambda(val interstitialAd: CrackleInterstitialAd, val cacheEntry: CacheAd) :
    () -> Unit {

    override fun invoke() {
        AdStats.recordImpression(
            cacheEntry.adUnitInfo.b,
            cacheEntry.inHouseInfo,
            interstitialAd.context,
            cacheEntry.ssp
        )
    }
}
