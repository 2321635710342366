/*
 * Handles the full-screen events of an interstitial ad shown in place of a rewarded one, so the
 * user still gets a reward. Events go to the CrackleAdListener and impressions go to the
 * ImpressionCallback. On dismissal, the CrackleUserRewardListener also receives a default
 * CrackleReward. Failures to show are passed to the listener and reported through ErrorReporter,
 * as in the other full-screen callbacks.
 */
package tech.jalvalor.admanager

import tech.jalvalor.core_sdk.ssp.SSP
import app.ads2.ErrorReporter
import app.ads2.LogMessageBuilder
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Full-screen content callback for an interstitial ad shown in place of a rewarded ad;
 * the user is rewarded when it is dismissed.
 */
class RewardedFallbackFullScreenCallback(
    private val listener: CrackleAdListener,
    private val rewardListener: CrackleUserRewardListener,
    private val adManagerAdapter: SSP,
    private val onImpression: ImpressionCallback
) : FullScreenContentCallback() {

    override fun onAdImpression() {
        onImpression.invoke()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
        // Each dismissal grants the reward after the listener is told, whatever the user did
        // before closing, because nothing here tracks viewing. A failure to show grants no reward.
        rewardListener.onUserRewarded(CrackleReward())
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
        // Report the failure
        val message = "onAdFailedToShowFullScreenContentInterstitialInRewarded=${adError.message}"
        ErrorReporter.reportError(
            LogMessageBuilder.appendSspName(adManagerAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.0",
            MediationManager,
            message
        )
    }

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }

    override fun onAdClicked() = listener.onAdClicked()

}
