/*
 * Starts a new rewarded-interstitial load from the receiver's context, ad unit, both listeners and
 * bid price, with each call getting a fresh request id.
 */
package app.ads

import ad.cache.AdRequestTracker
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

class RewardedInterstitialLoadAndCacheRef(private val receiver: CrackleRewardedInterstitialAd) : () -> Unit {
    override fun invoke() {
        val context = receiver.context
        val adUnit = receiver.adUnit
        RewardedInterstitialLoader.loadRewardedInterstitial(
            context,
            adUnit,
            AdRequestTracker.newRequestId(),
            receiver.adListener,
            receiver.rewardListener,
            receiver.bidPrice
        )
    }
}
