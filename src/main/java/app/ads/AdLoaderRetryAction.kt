package app.ads

import ad.cache.AdRequestTracker
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdUnitInfo

internal class AdLoaderRetryAction(
    private val loader: CrackleAdLoader,
    private val onResult: (CrackleNativeAd) -> Unit,
) : (AdUnitInfo) -> Unit {
    override fun invoke(adUnitInfo: AdUnitInfo) {
        // The current millisecond is the key, moved on so that two calls in one millisecond differ.
        val key = AdRequestTracker.newRequestId()
        loader.loadNativeAd(
            onSuccess = onResult,
            adUnitInfo = adUnitInfo,
            adUnitId = key,
        )
    }
}
