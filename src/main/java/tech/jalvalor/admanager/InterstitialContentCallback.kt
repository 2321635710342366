/*
 * Maps an interstitial ad's full-screen events onto a CrackleAdListener and calls the impression
 * callback on impression. A failed show is passed to the listener as an AdsError and then reported
 * to ErrorReporter. The report's text carries the SSP name, which LogMessageBuilder appends to a
 * builder seeded here.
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

internal class InterstitialContentCallback(
    private val listener: CrackleAdListener,
    private val manager: SSP,
    private val onImpression: ImpressionCallback
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() = listener.onAdDismissed()

    override fun onAdShowedFullScreenContent() = listener.onAdDisplayed()

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // Notifying before reporting means the listener still hears of the failure if the
        // reporting call throws.
        listener.onAdFailedToShow(AdsError(adError.code, adError.message))
        // The interstitial tag in the text separates this report from those of the app-open,
        // rewarded and interstitial-in-rewarded callbacks, which send the same shape of report.
        val text = "onAdFailedToShowFullScreenContentInterstitial=${adError.message}"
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
