/*
 * Turns an AdUnitInfo callback into a unified ad load: each call takes a fresh request id and
 * passes the unit, that id and both stored result callbacks to the loader's loadUnifiedAd.
 */
package app.ads

import ad.cache.AdRequestTracker
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdUnitInfo

class AdLoaderCallback(
    private val loader: CrackleAdLoader,
    private val onLoaded: (CrackleNativeAd) -> Unit,
    private val onFailed: (CrackleAdView) -> Unit
) : (AdUnitInfo) -> Unit {
    override fun invoke(adUnit: AdUnitInfo) {
        // Each load gets the time at invoke, unique per request.
        val timestamp = AdRequestTracker.newRequestId()
        loader.loadUnifiedAd(onLoaded, onFailed, adUnit, timestamp)
    }
}
