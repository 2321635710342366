package tech.jalvalor.s13

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * The in-house WebView's client: a page's own navigation is a click, which is reported to the
 * ad's listener and opened in the browser instead of in the ad.
 */
class AdWebViewClient(
    private val viewListener: CrackleAdViewAdListener?,
    private val response: List<*>,
    private val context: Context,
    private val listener: CrackleAdListener?,
    private val ssp: ZZS13
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        viewListener?.onAdClicked()
        listener?.onAdClicked()
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (t: Throwable) {
        }
        return true
    }
}
