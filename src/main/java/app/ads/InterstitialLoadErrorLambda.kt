/*
 * Acts as an error callback that restarts the interstitial waterfall. On an AdsError it calls
 * InterstitialAdLoader.loadWaterfall with the values captured when the callback was built.
 */
package app.ads

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class InterstitialLoadErrorLambda(
    private val context: Context,
    private val cachedAd: AdUnitInfo,
    private val adUnitId: String,
    private val listener: CrackleAdListener,
    private val price: Double,
    private val useCache: Boolean,
    private val onLoaded: () -> Unit,
    private val priority: Int,
    private val width: Int,
    private val adRequest: AdRequestInfo,
    private val retryCount: Int
) : (AdsError) -> Unit {
    override fun invoke(error: AdsError) {
        // Unlike InterstitialErrorLambda, this passes the received error on, together with true
        // and the captured retryCount, so loadWaterfall sees the failure that triggered it.
        InterstitialAdLoader.loadWaterfall(
            context, cachedAd, adUnitId, listener, price, useCache, onLoaded,
            priority, width, adRequest, true, error, retryCount
        )
    }
}
