/*
 * Adapts CrackleInterstitialAd.requestAd to a (String) -> Unit by passing the placement id
 * straight through.
 */
package app.ads

import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd

class LoadAndReturnAdRef(private val receiver: CrackleInterstitialAd) : (String) -> Unit {
    override fun invoke(placementId: String) = receiver.requestAd(placementId)
}
