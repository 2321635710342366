/*
 * Defers a native ad load. Invoking it calls loadNativeAd on the captured CrackleAdLoader with the
 * result callback first, then the cached unit and the ad unit id.
 */
package app.ads

import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdUnitInfo

class LoaderStartLambda(
    private val loader: CrackleAdLoader,
    private val onResult: (CrackleNativeAd) -> Unit,
    private val cachedAd: AdUnitInfo,
    private val adUnitId: String
) : () -> Unit {
    override fun invoke() {
        loader.loadNativeAd(onResult, cachedAd, adUnitId)
    }
}
