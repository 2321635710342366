package app.ads

import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdUnitInfo
import callbacks.PaidEventCallback

class AdLoaderCallback(
    private val loader: CrackleAdLoader,
    private val onLoaded: PaidEventCallback?,
    private val onFailed: PaidEventCallback?
) : PaidEventCallback {
    override fun invoke(p1: Any?) {
        val adUnit = p1 as AdUnitInfo
        // Each load gets the time at invoke; a non-AdUnitInfo argument throws at the cast above.
        val timestamp = System.currentTimeMillis().toString()
        loader.loadUnifiedAd(onLoaded, onFailed, adUnit, timestamp)
    }
}
