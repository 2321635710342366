/*
 * Turns the full-screen events of an app open ad into calls on the CrackleAdListener, while
 * impressions go to the separate ImpressionCallback. A failure to show is passed to the listener
 * as an AdsError built from the SDK's code and message, and is then sent to ErrorReporter with the
 * adapter's SSP name and an app-open prefix.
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
 * Full-screen content callback for an app open ad.
 */
class AppOpenFullScreenCallback(
    private val listener: CrackleAdListener,
    private val adManagerAdapter: SSP,
    private val onImpression: ImpressionCallback
) : FullScreenContentCallback() {

    override fun onAdImpression() {
        onImpression.invoke()
    }

    override fun onAdDismissedFullScreenContent() = listener.onAdDismissed()

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // The listener is told first, so a report that throws cannot keep it from hearing of the
        // failure.
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
        // Report the failure
        val message = "onAdFailedToShowFullScreenContentAppOpen=${adError.message}"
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
