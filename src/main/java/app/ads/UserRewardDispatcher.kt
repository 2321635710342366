/*
 * Wraps a reward listener so each reward is delivered on the main thread; a null delegate turns
 * every reward into a no-op.
 */
package app.ads

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class UserRewardDispatcher(private val delegate: CrackleUserRewardListener?) :
    CrackleUserRewardListener {
    override fun onUserRewarded(crackleReward: CrackleReward) {
        TaskExecutor.runOnMainThread {
            delegate?.onUserRewarded(crackleReward)
        }
    }
}
