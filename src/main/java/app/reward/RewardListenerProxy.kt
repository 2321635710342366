/*
 * Mintegral reward video callbacks are bridged to the SDK's listener types. attachRewardListener
 * installs one RewardVideoListener on the handler. It forwards load, show, click and failure to a
 * CrackleAdListener, and on close it passes the RewardInfo to a reward sink. RewardDelegate, used
 * as that sink, grants the reward only for a complete view.
 */
package app.reward

import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/** Gives the user the reward when a rewarded video closes after a complete view. */
class RewardDelegate(private val listener: CrackleUserRewardListener?) : (RewardInfo?) -> Unit {
    override fun invoke(rewardInfo: RewardInfo?) {
        // A null RewardInfo or a partial view grants nothing, and a null listener is skipped.
        if (rewardInfo?.isCompleteView == true) listener?.onUserRewarded(CrackleReward())
    }
}

/** Maps a Mintegral reward video handler's events onto a CrackleAdListener and a reward sink. */
object RewardListenerProxy {
    fun attachRewardListener(
        handler: MBRewardVideoHandler, listener: CrackleAdListener, rewardSink: (RewardInfo?) -> Unit, owner: Any?
    ) {
        handler.setRewardVideoListener(object : RewardVideoListener {
            override fun onLoadSuccess(ids: MBridgeIds?) {}
            // This callback carries no price, so 0.0 is reported as the loaded value.
            override fun onVideoLoadSuccess(ids: MBridgeIds?) = listener.onAdLoaded(0.0)
            // Failures carry code 0 and the network's message, or an empty message when it is
            // null.
            override fun onVideoLoadFail(ids: MBridgeIds?, message: String?) = listener.onAdFailedToLoad(AdsError(0, message ?: ""))
            override fun onAdShow(ids: MBridgeIds?) = listener.onAdDisplayed()
            override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
                // The reward is delivered before onAdDismissed.
                rewardSink(rewardInfo)
                listener.onAdDismissed()
            }
            override fun onShowFail(ids: MBridgeIds?, message: String?) = listener.onAdFailedToShow(AdsError(0, message ?: ""))
            override fun onVideoAdClicked(ids: MBridgeIds?) = listener.onAdClicked()
            override fun onVideoComplete(ids: MBridgeIds?) {}
            override fun onEndcardShow(ids: MBridgeIds?) {}
        })
    }
}
