/*
 * Takes a cached ad and stores it as the rewarded ad's loadedAd, replacing any earlier value.
 */
package app.ads

import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

class AssignLoadResultHandler(
    private val rewardedAd: CrackleRewardedAd
) : (CacheAd) -> Unit {
    override fun invoke(cacheAd: CacheAd) {
        rewardedAd.loadedAd = cacheAd
    }
}
