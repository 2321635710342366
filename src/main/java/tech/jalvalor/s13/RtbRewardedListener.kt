/*
 * Adds the reward callback to the interstitial forwarding, so one object serves all of a shown
 * rewarded ad's events.
 */
package tech.jalvalor.s13

import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener

/** RtbInterstitialListener for a rewarded RTB ad: its reward goes to the reward listener. */
class RtbRewardedListener(
    listener: CrackleAdListener,
    ssp: ZZS13,
    network: () -> Unit,
    private val rewardListener: CrackleUserRewardListener?
) : RtbInterstitialListener(listener, ssp, network), CrackleRtbRewardedAdListener {
    override fun onUserRewarded(reward: CrackleReward) {
        // Converts the RTB SDK's reward into the core SDK's reward with the same amount and type.
        // With no reward listener, the reward is dropped.
        rewardListener?.onUserRewarded(tech.jalvalor.core_sdk.CrackleReward(reward.amount, reward.type))
    }
}
