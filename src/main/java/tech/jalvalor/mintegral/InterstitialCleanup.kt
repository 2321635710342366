/*
 * When invoked, resets the ZZS12 interstitial-called flag to false and then clears the handler's
 * video cache.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS12
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler

class InterstitialCleanup(
    private val handler: MBNewInterstitialHandler
) : () -> Unit {
    override fun invoke() {
        ZZS12.isInterstitialAdCalled.set(false)
        handler.clearVideoCache()
    }
}
