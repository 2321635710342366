/*
 * Starts a rewarded interstitial load from a blank state as a no-argument callback, passing the
 * bound unit, listeners, price and completion to
 * CrackleRewardedInterstitialAd.adLoader.loadFromSspMap.
 */
package app.ads

import android.content.Context

import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Holds one request's settings. Its AdsError counterpart forwards captured counts and the real
 * error instead of the fixed values used here.
 */
internal class RewardedInterstitialLoadAction(
    private val context: Context,
    private val adRequest: AdUnitInfo,
    private val adUnitId: String,
    private val adListener: CrackleAdListener?,
    private val rewardListener: CrackleUserRewardListener?,
    private val bidPrice: Double,
    private val isBidding: Boolean,
    private val onComplete: () -> Unit,
    private val attempt: Int,
) : () -> Unit {
    /**
     * The bound attempt becomes attemptCount and isBidding becomes loadOnFailure. Since nothing
     * else is per call, each invoke sends the same request with a new AdRequestInfo.
     */
    override fun invoke() {
        // Always starts from a blank request: no retries yet, a fresh AdRequestInfo, no bid
        // false, and AdErrors.internalError as the reported error.
        CrackleRewardedInterstitialAd.adLoader.loadFromSspMap(
            context = context,
            adUnitInfo = adRequest,
            adRequestId = adUnitId,
            listener = adListener,
            rewardListener = rewardListener,
            floorPrice = bidPrice,
            loadOnFailure = isBidding,
            onAdLoadCompleted = onComplete,
            emptyRetryCount = 0,
            sspIndex = 0,
            crackleInAppBid = AdRequestInfo(),
            isBidRequested = false,
            adsError = AdErrors.internalError,
            attemptCount = attempt,
        )
    }
}
