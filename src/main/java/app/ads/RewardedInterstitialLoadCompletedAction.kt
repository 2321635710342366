/*
 * When invoked, passes this rewarded interstitial ad's bid price, adUnit, listener and three
 * wrappers around it to AdCacheManager.loadFullScreenAd, alongside the given unit string.
 */
package app.ads

import ad.cache.AdCacheManager
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

internal class RewardedInterstitialLoadCompletedAction(
    val ad: CrackleRewardedInterstitialAd,
    val adUnit: String
): () -> Unit {
    override fun invoke() {
        AdCacheManager.loadFullScreenAd(
            ad.bidPrice, adUnit,
            RewardedInterstitialLoader2(ad),
            RewardedInterstitialLoadAndReturnRef(ad),
            SetCachedAdLambda(ad),
            ad.adUnit, ad.adListener
        )
    }
}
