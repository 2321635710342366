/*
 * Stores each delivered CacheAd in the rewarded ad's loadedAd, replacing any entry it held before.
 */
package app.ads

import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import ad.cache.CacheAd

class SetCachedAdLambda(private val rewardedAd: CrackleRewardedInterstitialAd) : (CacheAd) -> Unit {
    override fun invoke(ad: CacheAd) {
        rewardedAd.loadedAd = ad
    }
}
