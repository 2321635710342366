package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdsError

/** Receives an SSP's answer to SSP.getBid. */
@Keep
interface InAppBidListener {
    fun onBidLoaded(crackleInAppBid: AdRequestInfo)
    fun onBidFailed(adsError: AdsError)
}
