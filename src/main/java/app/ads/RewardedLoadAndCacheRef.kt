/*
 * Starts a new rewarded-ad load from the receiver's context, ad unit, ad and reward listeners and
 * bid price, with a fresh request id per call.
 */
package app.ads

import ad.cache.AdRequestTracker
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

class RewardedLoadAndCacheRef(private val receiver: CrackleRewardedAd) : () -> Unit {
    override fun invoke() {
        val context = receiver.context
        val adUnit = receiver.adUnit
        RewardedAdLoader.loadRewardedAd(
            context,
            adUnit,
            AdRequestTracker.newRequestId(),
            receiver.adListener,
            receiver.rewardListener,
            receiver.bidPrice
        )
    }
}
