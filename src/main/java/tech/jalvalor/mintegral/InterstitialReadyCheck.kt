/*
 * Wraps the interstitial handler's isReady property as a callable function that returns a Boolean.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler

class InterstitialReadyCheck(
    private val handler: MBNewInterstitialHandler
) : () -> Boolean {
    override fun invoke(): Boolean = handler.isReady
}
