package app.ads

import android.content.Context

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Per-request app-open loader. Each invoke loads with the given request data and always sets
 * showAd to true.
 */
internal class AppOpenShowAction(
    private val context: Context,
    private val adRequest: AdUnitInfo,
    private val adUnitId: String,
    private val adListener: CrackleAdListener?,
    private val bidPrice: Double,
    private val isBidding: Boolean,
    private val onComplete: () -> Unit,
    private val width: Int,
    private val height: Int,
    private val error: AdsError,
    private val attempt: Int,
) : (AdRequestInfo) -> Unit {
    override fun invoke(current: AdRequestInfo) {
        // The stored AdsError is passed as errorCallback. Width and height become adSize and
        // maxHeight.
        CrackleAppOpenAd.loader.load(
            context = context,
            adUnitInfo = adRequest,
            adUnitId = adUnitId,
            adListener = adListener,
            bidPrice = bidPrice,
            isBidding = isBidding,
            onAdImpression = onComplete,
            adSize = width,
            maxHeight = height,
            adData = current,
            showAd = true,
            errorCallback = error,
            try_ = attempt,
        )
    }
}
