/*
 * Adapts loadWithToken on one rewarded-interstitial ad into a function taking a String.
 */
package app.ads

import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd

class RewardedInterstitialLoadAndReturnRef(private val receiver: CrackleRewardedInterstitialAd) : (String) -> Unit {
    override fun invoke(bannerId: String) {
        receiver.loadWithToken(bannerId)
    }
}
