/*
 * Reloads a rewarded interstitial when invoked: it reads context, unit, ad and reward listeners
 * and bid price from the held CrackleRewardedInterstitialAd at call time and pairs them with a
 * fresh request id.
 */
package app.ads

import ad.cache.AdRequestTracker
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

class RewardedInterstitialLoader2(
    receiver: CrackleRewardedInterstitialAd,
) : ImpressionCallback {
    private val receiver = receiver
    override fun invoke() {
        RewardedInterstitialLoader.loadRewardedInterstitial(
            receiver.context,
            receiver.adUnit,
            AdRequestTracker.newRequestId(),
            receiver.adListener,
            receiver.rewardListener,
            receiver.bidPrice,
        )
    }
}
