/*
 * Records an impression in AdStats for a cached rewarded ad. It uses the cached entry's
 * adUnitInfo.b, inHouseInfo and ssp, with the rewarded ad's context.
 */
package app.ads

import ad.cache.AdStats
import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

class ReportLoadAction(
    private val rewardedAd: CrackleRewardedAd,
    private val loadResult: CacheAd
) : () -> Unit {
    override fun invoke() {
        AdStats.recordImpression(
            loadResult.adUnitInfo.b,
            loadResult.inHouseInfo,
            rewardedAd.context,
            loadResult.ssp
        )
    }
}
