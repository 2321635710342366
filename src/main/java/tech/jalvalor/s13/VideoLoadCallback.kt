package tech.jalvalor.s13

import android.content.Context
import android.view.View
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/** Where a mode "3" video load answers: a loaded video view becomes the banner, a failure the internal error. */
class VideoLoadCallback(
    private val priceBid: Double,
    private val context: Context,
    private val ssp: ZZS13,
    private val size: AdFormat,
    private val priceFloor: Int,
    private val keyResponse: String,
    private val bidder: (Double) -> Unit,
    private val listener: CrackleAdViewAdListener,
    private val network: () -> Unit
) {
    fun onVideoLoaded(view: View) {
        ssp.onAdSucceeded(context, view, size, listener, null, network, bidder, priceBid, emptyList<Any>(), priceFloor, keyResponse)
    }

    fun onVideoFailed() {
        listener.onAdFailedToLoad(ssp.getInternalErrorMsg())
    }
}
