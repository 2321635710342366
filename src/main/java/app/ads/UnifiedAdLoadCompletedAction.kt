/*
 * When invoked, starts a unified ad load on the given CrackleAdLoader with the stored paid-event
 * callback, error callback, unit info and unit id.
 */
package app.ads

import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.ads.CrackleAdView
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdUnitInfo

internal class UnifiedAdLoadCompletedAction(
    val adLoader: CrackleAdLoader,
    val paidEventCallback: (CrackleNativeAd) -> Unit,
    val error: (CrackleAdView) -> Unit,
    val adType: AdUnitInfo,
    val adUnit: String,
): () -> Unit {
    override fun invoke() {
        adLoader.loadUnifiedAd(paidEventCallback, error, adType, adUnit)
    }
}
