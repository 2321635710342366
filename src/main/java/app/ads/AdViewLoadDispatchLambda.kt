package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class AdViewLoadDispatchLambda(
    private val context: Context,
    private val ssps: List<AdFormat>,
    private val cachedAd: AdUnitInfo,
    private val adUnitId: String,
    private val adViewListener: CrackleAdViewAdListener?,
    private val price: Double,
    private val autoRefresh: Boolean,
    private val onLoaded: () -> Unit,
    private val priority: Int
) : () -> Unit {
    override fun invoke() {
        // Uses the same fixed starting values as NativeRetryAction (0, 0, empty AdRequestInfo,
        // false, internalError). It loads banners over the captured SSP list and passes
        // autoRefresh through.
        CrackleAdLoader.adRequestHelper.loadBannerSsps(
            context, ssps, cachedAd, adUnitId, adViewListener, price, autoRefresh,
            onLoaded, 0, 0, AdRequestInfo(), false, AdErrors.internalError, priority
        )
    }
}
