/*
 * Records an impression with AdStats when invoked, using fields of the stored CacheAd (unit,
 * in-house info, SSP) with the held ad's context, read at call time.
 */
package app.ads

import ad.cache.AdStats
import ad.cache.CacheAd
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

class RewardedInterstitialLoadTask(
    private val ad: CrackleRewardedInterstitialAd,
    private val loadParams: CacheAd
) :
    ImpressionCallback {
    override fun invoke() {
        AdStats.recordImpression(
            loadParams.adUnitInfo.b,
            loadParams.inHouseInfo,
            ad.context,
            loadParams.ssp
        )
    }
}
