/*
 * Continues a rewarded ad load after a failure. Each instance holds one request's state, and the
 * AdsError callback hands that state to RewardedAdLoader.tryNextSequence, so the next sequence
 * step runs with the same unit, listeners, price and counters.
 */
package app.ads

import android.content.Context

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Values map by position, not by name: width becomes attempt, height maxAttempts, index sspLimit,
 * adData adRequestInfo, flag bidOnly, placement sspSequence and attempt sspRetry.
 */
internal class RewardedFailureAction(
    private val context: Context,
    private val adRequest: AdUnitInfo,
    private val adUnitId: String,
    private val adListener: CrackleAdListener?,
    private val rewardListener: CrackleUserRewardListener?,
    private val bidPrice: Double,
    private val isBidding: Boolean,
    private val onComplete: () -> Unit,
    private val width: Int,
    private val height: Int,
    private val index: Int,
    private val adData: AdRequestInfo,
    private val flag: Boolean,
    private val placement: String,
    private val attempt: Int,
    private val error: InHouseInfo?,
) : (AdsError) -> Unit {
    /**
     * isBidding is passed as notifyOnLoad. The counters sent are the ones captured at
     * construction; this class never updates them between calls.
     */
    override fun invoke(adsError: AdsError) {
        // The incoming adsError is not forwarded; the stored InHouseInfo goes on as inHouseInfo.
        RewardedAdLoader.tryNextSequence(
            context = context,
            adUnitInfo = adRequest,
            adRequestId = adUnitId,
            listener = adListener,
            rewardListener = rewardListener,
            bidPrice = bidPrice,
            notifyOnLoad = isBidding,
            onAdLoadCompleted = onComplete,
            attempt = width,
            maxAttempts = height,
            sspLimit = index,
            adRequestInfo = adData,
            bidOnly = flag,
            sspSequence = placement,
            sspRetry = attempt,
            inHouseInfo = error,
        )
    }
}
