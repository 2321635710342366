/*
 * Starts a fresh rewarded-ad load for the wrapped ad, reading its fields at call time and taking a
 * new id from AdRequestTracker on every invocation.
 */
package app.ads

import ad.cache.AdRequestTracker
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

internal class RewardedAdReloader(private val ad: CrackleRewardedAd): () -> Unit {
    override fun invoke() {
        RewardedAdLoader.loadRewardedAd(
            ad.context,
            ad.adUnit, AdRequestTracker.newRequestId(),
            ad.adListener,
            ad.rewardListener,
            ad.bidPrice
        );
    }
}
