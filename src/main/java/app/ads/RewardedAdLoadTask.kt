/*
 * Asks AdCacheManager.loadFullScreenAd for a rewarded ad, passing the ad's price, unit and
 * listener, the given id, and three helper objects that each wrap this same CrackleRewardedAd.
 */
package app.ads

import ad.cache.AdCacheManager
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

class RewardedAdLoadTask(private val ad: CrackleRewardedAd, private val adUnitId: String) :
    ImpressionCallback {
    override fun invoke() {
        AdCacheManager.loadFullScreenAd(
            ad.bidPrice, adUnitId, RewardedAdReloader(ad),
            RewardedLoadAndReturnRef(ad),
            AssignLoadResultHandler(ad), ad.adUnit, ad.adListener
        )
    }
}
