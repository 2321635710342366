/*
 * Moves a rewarded interstitial load on after a failure, calling
 * CrackleRewardedInterstitialAd.adLoader.loadFromSspMap with the captured request state and the
 * bid data held in adData.
 */
package app.ads

import android.content.Context

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Values map by position: width is emptyRetryCount, height is sspIndex, adData is crackleInAppBid,
 * attempt is attemptCount, and isBidding is loadOnFailure.
 */
internal class RewardedInterstitialFailureAction(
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
    private val adData: AdRequestInfo,
    private val attempt: Int,
) : (AdsError) -> Unit {
    /**
     * Unlike the captured fields, the error differs per call, so each failure reports its own
     * AdsError to the loader.
     */
    override fun invoke(adsError: AdsError) {
        // The actual adsError is forwarded and isBidRequested is true, unlike the no-argument load action.
        CrackleRewardedInterstitialAd.adLoader.loadFromSspMap(
            context = context,
            adUnitInfo = adRequest,
            adRequestId = adUnitId,
            listener = adListener,
            rewardListener = rewardListener,
            floorPrice = bidPrice,
            loadOnFailure = isBidding,
            onAdLoadCompleted = onComplete,
            emptyRetryCount = width,
            sspIndex = height,
            crackleInAppBid = adData,
            isBidRequested = true,
            adsError = adsError,
            attemptCount = attempt,
        )
    }
}
