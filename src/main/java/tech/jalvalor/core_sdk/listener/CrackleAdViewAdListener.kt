package tech.jalvalor.core_sdk.listener

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdsError

/** Callbacks of a banner or native ad; onAdLoaded gets the ad's price. */
@Keep
interface CrackleAdViewAdListener {
    fun onAdLoaded(price: Double)
    fun onAdFailedToLoad(adsError: AdsError)
    fun onAdClicked()
}
