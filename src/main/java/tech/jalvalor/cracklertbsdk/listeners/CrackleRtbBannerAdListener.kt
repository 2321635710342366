/*
 * Events of a CrackleRtbBannerView; onAdDisplayed and onAdImpression come once per shown HTML ad,
 * guarded by its impressed flag.
 */
package tech.jalvalor.cracklertbsdk.listeners

import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.data.AdData

/** Events of a CrackleRtbBannerView. */
interface CrackleRtbBannerAdListener {
    fun onAdLoadSucceeded(adData: AdData)
    fun onAdLoadFailed(error: AdError)
    fun onAdDisplayed()
    fun onAdFailedToDisplay()
    fun onAdImpression()
    fun onAdClicked()
}
