/*
 * Forwards the show, click, dismiss and failure events of an interstitial ad to the
 * CrackleAdListener, and its impressions to the ImpressionCallback. On a failure to show, the
 * SDK's code and message become an AdsError for the listener, and the message is then reported
 * through ErrorReporter with the adapter's SSP name.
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
 * Full-screen content callback for an interstitial ad.
 */
class InterstitialFullScreenCallback(
    private val listener: CrackleAdListener,
    private val adManagerAdapter: SSP,
    private val onImpression: ImpressionCallback
) : FullScreenContentCallback() {

    override fun onAdImpression() {
        onImpression.invoke()
    }

    override fun onAdDismissedFullScreenContent() = listener.onAdDismissed()

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
        // Report the failure
        val message = "onAdFailedToShowFullScreenContentInterstitial=${adError.message}"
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
