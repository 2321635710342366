package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import zd.q_2

/**
 * The view-ad counterpart of LoadAdResultLambda. It forwards the captured arguments plus the SSP
 * list to loadUnifiedAdFromSsp.
 */
class LoadAdViewResultLambda(
    private val provider: q_2<*>,
    private val ssp: SSP,
    private val context: Context,
    private val cachedAd: AdUnitInfo,
    private val ssps: List<Any>,
    private val adUnitId: String,
    private val adViewListener: CrackleAdViewAdListener,
    private val price: Double,
    private val useCache: Boolean,
    private val onLoaded: () -> Unit,
    private val priority: Int,
    private val maxRetries: Int,
    private val width: Int,
    private val isTestMode: Boolean,
    private val extraData: String,
    private val timeoutMs: Int,
    private val options: InHouseInfo
) : (AdRequestInfo) -> Unit {
    override fun invoke(adRequest: AdRequestInfo) {
        // Bid price and request time are read from each incoming request. provider.c() is
        // evaluated at call time, not when the lambda is built.
        CrackleAdLoader.loadUnifiedAdFromSsp(
            ssp, context, cachedAd, ssps, adUnitId, adViewListener, price, useCache,
            onLoaded, priority, maxRetries, width, isTestMode, extraData, timeoutMs, options,
            adRequest.price, adRequest.requestTime, adRequest, provider.c() as List<Any>, true
        )
    }
}
