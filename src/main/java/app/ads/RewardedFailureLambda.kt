/*
 * Acts as an AdsError callback that starts a rewarded-ad SSP sequence load with the arguments
 * captured when it was built.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

class RewardedFailureLambda(
    val context: Context,
    val config: AdUnitInfo,
    val adUnitId: String,
    val adListener: CrackleAdListener?,
    val rewardListener: CrackleUserRewardListener?,
    val price: Double,
    val isBidding: Boolean,
    val onShown: () -> Unit,
    val width: Int,
    val height: Int,
    val bidResult: AdRequestInfo,
    val retryCount: Int,
) : (AdsError) -> Unit {
    override fun invoke(adsError: AdsError) {
        // Unlike the app-open failure callback, this one forwards the received adsError, after a
        // fixed true, along with the captured bidResult and retryCount unchanged.
        CrackleRewardedAd.adLoader.loadSspSequence(
            context,
            config,
            adUnitId,
            adListener,
            rewardListener,
            price,
            isBidding,
            onShown,
            width,
            height,
            bidResult,
            true,
            adsError,
            retryCount
        )
    }
}
