/*
 * Listener contracts for full-screen RTB ads; the rewarded contract is the interstitial one plus
 * the reward callback.
 */
package tech.jalvalor.cracklertbsdk.listeners

import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen
import tech.jalvalor.cracklertbsdk.data.CrackleReward

/**
 * onAdFailedToDisplay carries a message, unlike the banner listener's version.
 */
interface CrackleRtbInterstitialAdListener {
    fun onAdLoadSucceeded(adData: AdDataFullScreen)
    fun onAdLoadFailed(error: AdError)
    fun onAdDisplayed()
    fun onAdFailedToDisplay(error: String)
    fun onAdImpression()
    fun onAdClicked()
    fun onAdDismissed()
}

/**
 * Implementers must handle every interstitial event as well.
 */
interface CrackleRtbRewardedAdListener : CrackleRtbInterstitialAdListener {
    fun onUserRewarded(reward: CrackleReward)
}
