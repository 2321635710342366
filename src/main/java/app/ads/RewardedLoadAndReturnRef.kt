/*
 * Binds one rewarded ad so a String passed in goes to its loadWithToken.
 */
package app.ads

import tech.jalvalor.core_sdk.ads.CrackleRewardedAd

class RewardedLoadAndReturnRef(private val receiver: CrackleRewardedAd) : (String) -> Unit {
    override fun invoke(bannerId: String) {
        receiver.loadWithToken(bannerId)
    }
}
