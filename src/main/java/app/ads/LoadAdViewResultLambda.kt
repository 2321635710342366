/*
 * Turns a bid result into an ad view load. Each AdRequestInfo delivered here triggers
 * AdLoaderHelper.loadUnifiedAdFromSsp for the captured SSP and format list. That call receives the
 * captured request state plus the placement id, price and request taken from the result.
 */
package app.ads

import tech.jalvalor.core_sdk.core.AdFormat
import android.content.Context
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.core_sdk.ssp.SSP
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo

/**
 * ssps is the list of AdFormat values passed along with the SSP. Only provider.first is forwarded,
 * and adViewListener may be null.
 */
class LoadAdViewResultLambda(
    private val provider: Pair<List<String>, List<String>>,
    private val ssp: SSP,
    private val context: Context,
    private val cachedAd: AdUnitInfo,
    private val ssps: List<AdFormat>,
    private val adUnitId: String,
    private val adViewListener: CrackleAdViewAdListener?,
    private val price: Double,
    private val useCache: Boolean,
    private val onLoaded: () -> Unit,
    private val priority: Int,
    private val maxRetries: Int,
    private val width: Int,
    private val isTestMode: Boolean,
    private val extraData: String,
    private val timeoutMs: Int,
    private val options: InHouseInfo?
) : (AdRequestInfo) -> Unit {
    /**
     * The captured price and adRequest.price are both passed, followed by the full request,
     * provider.first and true. Repeated invocations each make a separate loadUnifiedAdFromSsp
     * call.
     */
    override fun invoke(adRequest: AdRequestInfo) {
        // The bid's unit and price are read from each incoming request.
        AdLoaderHelper.loadUnifiedAdFromSsp(
            ssp, context, cachedAd, ssps, adUnitId, adViewListener, price, useCache,
            onLoaded, priority, maxRetries, width, isTestMode, extraData, timeoutMs, options,
            adRequest.placementId, adRequest.price, adRequest, provider.first, true
        )
    }
}
