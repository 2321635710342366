/*
 * Acts as the error callback for one interstitial SSP load. It captures the full request state,
 * from context and unit through size, test flag, extra data, timeout and in-house options. On any
 * AdsError it forwards that captured state unchanged to InterstitialAdLoader.onParallelSspFailed.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class InterstitialErrorLambda(
    private val context: Context,
    private val cachedAd: AdUnitInfo,
    private val adUnitId: String,
    private val listener: CrackleAdListener,
    private val price: Double,
    private val useCache: Boolean,
    private val onLoaded: () -> Unit,
    private val priority: Int,
    private val width: Int,
    private val height: Int,
    private val adRequest: AdRequestInfo,
    private val isTestMode: Boolean,
    private val extraData: String,
    private val timeoutMs: Int,
    private val options: InHouseInfo?
) : (AdsError) -> Unit {
    /**
     * Each failure delivered here counts one finished parallel SSP load for the request.
     */
    override fun invoke(error: AdsError) {
        // The error argument is dropped and only captured values reach onParallelSspFailed, so the
        // handler receives identical arguments for every kind of failure.
        InterstitialAdLoader.onParallelSspFailed(
            context, cachedAd, adUnitId, listener, price, useCache,
            onLoaded, priority, width, height, adRequest, isTestMode,
            extraData, timeoutMs, options
        )
    }
}
