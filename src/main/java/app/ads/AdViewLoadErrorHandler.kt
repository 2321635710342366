package app.ads

import android.content.Context
import callbacks.ImpressionCallback
import callbacks.PaidEventCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAdLoader
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

class AdViewLoadErrorHandler(
    private val context: Context,
    private val adSizes: MutableList<*>?,
    private val config: AdUnitInfo?,
    private val adUnitId: String?,
    private val listener: CrackleAdViewAdListener?,
    private val price: Double,
    private val retry: Boolean,
    private val onLoaded: ImpressionCallback?,
    private val attempt: Int,
    private val timeoutMs: Int,
    private val adRequestParams: AdRequestInfo?,
    private val refreshInterval: Int
) : PaidEventCallback {
    override fun invoke(p1: Any?) {
        // The argument must be an AdsError; any other type, or null, makes this cast throw.
        val adError = p1 as AdsError
        // Passes every captured setting on unchanged, adding true and the failed load's error just
        // before refreshInterval.
        AdLoaderHelper.retryBannerAdLoad(
            context, adSizes, config, adUnitId,
            listener, price, retry, onLoaded, attempt, timeoutMs,
            adRequestParams, true, adError, refreshInterval
        )
    }
}
