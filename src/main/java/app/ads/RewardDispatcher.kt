/*
 * Wraps a possibly null reward listener so that each onUserRewarded call is forwarded through
 * TaskExecutor.runOnMainThread; with a null delegate, the reward is dropped.
 */
package app.ads

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class RewardDispatcher(private val delegate: CrackleUserRewardListener?) :
    CrackleUserRewardListener {
    override fun onUserRewarded(crackleReward: CrackleReward) {
        TaskExecutor.runOnMainThread { deliverReward(delegate, crackleReward) }
    }

    companion object {
        fun deliverReward(
            listener: CrackleUserRewardListener?,
            crackleReward: CrackleReward
        ) {
            listener?.onUserRewarded(crackleReward)
        }
    }
}
