/*
 * Resumes the rewarded ad's SSP sequence when an AdRequestInfo arrives. It calls loadSspSequence
 * with that info plus the request id, start index, attempt and error stored at construction.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/** Retries the rewarded ad load with the received request info. */
class RewardedRetryAction(
    val context: Context,
    val adUnitInfo: AdUnitInfo,
    val requestId: String,
    val listener: CrackleAdListener?,
    val rewardListener: CrackleUserRewardListener?,
    val price: Double,
    val runOnLoad: Boolean,
    val onLoadCallback: () -> Unit,
    val startIndex: Int,
    val attempt: Int,
    val error: AdsError,
    val loadIndex: Int,
) : (AdRequestInfo) -> Unit {
    override fun invoke(requestInfo: AdRequestInfo): Unit {
        // Only requestInfo changes between invocations. True is passed together with the stored
        // error, as in the other resume actions here.
        CrackleRewardedAd.adLoader.loadSspSequence(
            context, adUnitInfo, requestId, listener, rewardListener, price, runOnLoad, onLoadCallback, startIndex, attempt, requestInfo, true, error, loadIndex,
        )
        return Unit
    }
}
