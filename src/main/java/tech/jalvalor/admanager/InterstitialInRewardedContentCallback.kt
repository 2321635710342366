/*
 * Drives an interstitial that is shown in a rewarded slot. It forwards display, click, failure and
 * impression events to a CrackleAdListener. On dismissal it also grants a reward through a
 * CrackleUserRewardListener. A failed show is forwarded and reported through ErrorReporter, like
 * the other content callbacks.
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

internal class InterstitialInRewardedContentCallback(
    private val listener: CrackleAdListener,
    private val rewardListener: CrackleUserRewardListener,
    private val manager: SSP,
    private val onImpression: ImpressionCallback
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        // Dismissal is the only place this class grants a reward. The listener hears of the
        // dismissal first, and then the reward listener gets a default CrackleReward. No
        // completion signal from the ad is checked, so any dismissal after a show pays out.
        listener.onAdDismissed()
        rewardListener.onUserRewarded(CrackleReward())
    }

    override fun onAdShowedFullScreenContent() = listener.onAdDisplayed()

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // A failed show grants no reward; only the failure is forwarded and reported.
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
        val text = "onAdFailedToShowFullScreenContentInterstitialInRewarded=${adError.message}"
        val builder = StringBuilder("ssp=s")
        ErrorReporter.reportError(
            LogMessageBuilder.appendSspName(manager, builder, "&core=1.2.4&sv="),
            "&av=1.2.4.0",
            MediationManager,
            text
        )
    }

    override fun onAdClicked() = listener.onAdClicked()

    override fun onAdImpression() {
        onImpression()
    }
}
