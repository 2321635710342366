/*
 * Adapts requestAd on one CrackleAppOpenAd into a function taking a String.
 */
package app.ads

import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd

class AppOpenLoadAndReturnRef(private val receiver: CrackleAppOpenAd) : (String) -> Unit {
    override fun invoke(bannerId: String) {
        receiver.requestAd(bannerId)
    }
}
