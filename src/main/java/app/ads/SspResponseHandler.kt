package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import zd.q_2

internal class SspResponseHandler(
    val sspData: q_2<*, *>,
    val ssp: SSP,
    val context: Context,
    val adConfig: AdUnitInfo,
    val adUnit: String,
    val listener: CrackleAdListener?,
    val bidPrice: Double,
    val isTest: Boolean,
    val adLoadSuccess: () -> Unit,
    val width: Int,
    val height: Int,
    val requestId: Int,
    val autoReload: Boolean,
    val revenuePublisherId: String,
    val adFormat: Int,
    val adData: InHouseInfo,
): (AdRequestInfo) -> Unit {
    /**
     * bid and request id come from the incoming request. The requestId field is passed as well.
     * sspData.c() must return a List, or the cast throws ClassCastException.
     */
    override fun invoke(request: AdRequestInfo) {
        TaskScheduler.loadSspAd(
            ssp,
            context,
            adConfig,
            adUnit,
            listener,
            bidPrice,
            isTest,
            adLoadSuccess,
            width,
            height,
            requestId,
            autoReload,
            revenuePublisherId,
            adFormat,
            adData,
            request.bid,
            request.requestId,
            request,
            sspData.c() as List<*>,
            true
        )
    }
}
