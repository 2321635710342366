/*
 * Relays a rewarded ad's full-screen events to the CrackleAdListener and its impressions to the
 * ImpressionCallback. Nothing here grants a reward. A failure to show becomes an AdsError for the
 * listener and is then reported through ErrorReporter with the SSP name and a rewarded prefix.
 */
package tech.jalvalor.admanager

import tech.jalvalor.core_sdk.ssp.SSP
import app.ads2.ErrorReporter
import app.ads2.LogMessageBuilder
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Full-screen content callback for a rewarded ad.
 */
class RewardedFullScreenCallback(
    private val listener: CrackleAdListener,
    private val adManagerAdapter: SSP,
    private val onImpression: ImpressionCallback
) : FullScreenContentCallback() {

    override fun onAdImpression() {
        onImpression.invoke()
    }

    override fun onAdDismissedFullScreenContent() = listener.onAdDismissed()

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // The listener gets both the SDK's code and its message; the report below carries only the
        // message, under its own prefix.
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
        // Report the failure
        val message = "onAdFailedToShowFullScreenContentRewarded=${adError.message}"
        ErrorReporter.reportError(
            LogMessageBuilder.appendSspName(adManagerAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.0",
            MediationManager,
            message
        )
    }

    override fun onAdShowedFullScreenContent() = listener.onAdDisplayed()

    override fun onAdClicked() = listener.onAdClicked()

}
