/*
 * Adapts RTB SDK callbacks to the ad's listener. The class is open so the rewarded listener can
 * add its reward callback to these.
 */
package tech.jalvalor.s13

import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener

/** Passes a shown mode "2" RTB ad's events to the ad's listener; its impression runs the impression callback. */
open class RtbInterstitialListener(
    private val listener: CrackleAdListener,
    private val ssp: ZZS13,
    private val network: () -> Unit
) : CrackleRtbInterstitialAdListener {
    /**
     * Load results are not acted on here.
     */
    override fun onAdLoadSucceeded(adData: AdDataFullScreen) {}
    override fun onAdLoadFailed(error: AdError) {}
    override fun onAdDisplayed() = listener.onAdDisplayed()
    /**
     * The SDK's error string is dropped, and the ad's listener receives the internal error message
     * instead.
     */
    override fun onAdFailedToDisplay(error: String) = listener.onAdFailedToShow(ssp.getInternalErrorMsg())
    override fun onAdImpression() = network()
    override fun onAdClicked() = listener.onAdClicked()
    override fun onAdDismissed() = listener.onAdDismissed()
}
