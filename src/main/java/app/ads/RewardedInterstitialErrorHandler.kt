/*
 * Routes a rewarded interstitial load error into RewardedInterstitialLoader.handleParallelFailure.
 * It forwards the request id, attempt counters, bidding fields and inHouseInfo captured at
 * construction.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/** Continues the rewarded interstitial load sequence after an error. */
class RewardedInterstitialErrorHandler(
    val context: Context,
    val adUnitInfo: AdUnitInfo,
    val requestId: String,
    val listener: CrackleAdListener?,
    val rewardListener: CrackleUserRewardListener?,
    val price: Double,
    val runOnLoad: Boolean,
    val onLoadCallback: () -> Unit,
    val loadIndex: Int,
    val attempt: Int,
    val maxAttempts: Int,
    val requestInfo: AdRequestInfo,
    val isBidding: Boolean,
    val bidId: String,
    val timeoutMs: Int,
    val inHouseInfo: InHouseInfo?
) : (AdsError) -> Unit {
    override fun invoke(adsError: AdsError): Unit {
        // All sixteen captured values are passed in declaration order. This handler does not
        // advance loadIndex or attempt; it forwards them, and maxAttempts, unchanged.
        RewardedInterstitialLoader.handleParallelFailure(
            context, adUnitInfo, requestId, listener, rewardListener, price, runOnLoad, onLoadCallback, loadIndex, attempt, maxAttempts,
            requestInfo, isBidding, bidId, timeoutMs, inHouseInfo
        )
        return Unit
    }
}
