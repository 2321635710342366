package tech.jalvalor.s13

import android.content.Context
import android.view.View
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/** Where a mode "4" VAST load (display.VastLoader) answers: a loaded view becomes the banner, a failure the internal error. */
class NetworkLoadCallback(
    private val ssp: ZZS13,
    private val size: AdFormat,
    private val priceBid: Double,
    private val context: Context,
    private val priceFloor: Int,
    private val keyResponse: String,
    private val bidder: (Double) -> Unit,
    private val listener: CrackleAdViewAdListener
) {
    fun onAdLoaded(view: View) {
        ssp.onAdSucceeded(context, view, size, listener, null, {}, bidder, priceBid, emptyList<Any>(), priceFloor, keyResponse)
    }

    fun onAdFailed() {
        listener.onAdFailedToLoad(ssp.getInternalErrorMsg())
    }
}
