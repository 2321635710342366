/*
 * Restarts a rewarded ad load from the first SSP step as a no-argument callback, calling
 * CrackleRewardedAd.adLoader.loadSspSequence with the bound unit, listeners, price and completion.
 */
package app.ads

import android.content.Context

import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Nothing per call is read, so repeated invokes issue identical requests, each with a new
 * AdRequestInfo.
 */
internal class RewardedErrorAction(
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
     * The bound attempt is passed as sspLimit, isBidding as notifyOnLoad, and the reported error
     * is always AdErrors.internalError.
     */
    override fun invoke() {
        // Starts from a blank request: no attempts yet, a fresh AdRequestInfo, and bidOnly
        // false.
        CrackleRewardedAd.adLoader.loadSspSequence(
            context = context,
            adUnitInfo = adRequest,
            adRequestId = adUnitId,
            listener = adListener,
            rewardListener = rewardListener,
            bidPrice = bidPrice,
            notifyOnLoad = isBidding,
            onAdLoadCompleted = onComplete,
            attempt = 0,
            maxAttempts = 0,
            adRequestInfo = AdRequestInfo(),
            bidOnly = false,
            adsError = AdErrors.internalError,
            sspLimit = attempt,
        )
    }
}
