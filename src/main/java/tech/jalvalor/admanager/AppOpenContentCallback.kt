/*
 * Relays an app-open ad's full-screen events to a CrackleAdListener and runs the impression
 * callback when the ad records an impression. Dismiss, show and click each map to one listener
 * call. A failure to show is forwarded as an AdsError and is also sent to ErrorReporter, with the
 * SSP name added to the report text by LogMessageBuilder.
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

internal class AppOpenContentCallback(
    private val listener: CrackleAdListener,
    private val manager: SSP,
    private val onImpression: ImpressionCallback
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() = listener.onAdDismissed()

    override fun onAdShowedFullScreenContent() = listener.onAdDisplayed()

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // The listener is told first, so if building or sending the report fails, the caller has
        // already heard of the failure.
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
        // The prefix names the app-open format, which tells these reports apart from the identical
        // ones sent by the other content callbacks.
        val text = "onAdFailedToShowFullScreenContentAppOpen=${adError.message}"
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
