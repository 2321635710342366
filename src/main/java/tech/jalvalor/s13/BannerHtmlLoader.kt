package tech.jalvalor.s13

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Mode "2" banner: the in-house markup (an RTB adm) rendered in a WebView on the main thread and
 * handed to ZZS13.onAdSucceeded as a 320 x 50 banner, the size of the formats without one of
 * their own (ZZS13.getBannerSize).
 */
class BannerHtmlLoader(
    private val html: String,
    private val ssp: ZZS13,
    private val viewListener: CrackleAdViewAdListener,
    private val context: Context,
    private val network: () -> Unit,
    private val priceBid: Double,
    private val priceFloor: Int,
    private val keyResponse: String,
    private val bidder: (Double) -> Unit
) {
    @SuppressLint("SetJavaScriptEnabled")
    fun run() {
        TaskExecutor.runOnMainThread {
            try {
                val webView = WebView(context)
                webView.settings.javaScriptEnabled = true
                webView.webViewClient = AdWebViewClient(viewListener, emptyList<Any>(), context, null, ssp)
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                ssp.onAdSucceeded(context, webView, AdFormat.B(), viewListener, null, network, bidder, priceBid, emptyList<Any>(), priceFloor, keyResponse)
            } catch (t: Throwable) {
                viewListener.onAdFailedToLoad(ssp.getInternalErrorMsg())
            }
        }
    }
}
