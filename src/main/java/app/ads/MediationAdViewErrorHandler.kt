package app.ads

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

internal class MediationAdViewErrorHandler(
    val context: Context,
    val adTypes: List<AdFormat>,
    val adConfig: AdUnitInfo,
    val adUnit: String,
    val listener: CrackleAdViewAdListener?,
    val bidPrice: Double,
    val isTest: Boolean,
    val adLoadFailed: AtomicBoolean,
    val adLoadSuccess: () -> Unit,
    val adLoadFailure: () -> Unit,
    val width: Int,
    val height: Int,
    val requestId: Int,
    val request: AdRequestInfo,
    val autoReload: Boolean,
    val revenuePublisherId: String,
    val adFormat: Int,
    val adData: InHouseInfo?,
): (AdsError) -> Unit {
    /**
     * The error value is ignored. Every failure is counted through trackSspFailure with the
     * state captured at construction, including the shared adLoadFailed flag, so repeated errors
     * reuse the same request and flag.
     */
    override fun invoke(e: AdsError) {
        MediationLoader.trackSspFailure(
            context, adTypes, adConfig, adUnit, listener, bidPrice,
            isTest, adLoadFailed, adLoadSuccess, adLoadFailure, width, height, requestId,
            request, autoReload, revenuePublisherId, adFormat, adData
        )
    }
}
