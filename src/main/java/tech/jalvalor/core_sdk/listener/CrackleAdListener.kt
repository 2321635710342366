package tech.jalvalor.core_sdk.listener

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdsError

/** Callbacks of a full-screen ad; onAdLoaded gets the ad's price. */
@Keep
interface CrackleAdListener {
    fun onAdLoaded(price: Double)
    fun onAdFailedToLoad(adsError: AdsError)
    fun onAdDisplayed()
    fun onAdFailedToShow(adsError: AdsError)
    fun onAdClicked()
    fun onAdDismissed()
}
