package tracking

import android.webkit.WebView
import org.json.JSONObject

/** Passes MRAID commands ("open", "fireMraidReadyEvent", ...) to the end card page's bridge. */
class AdWebTracker(private val webView: WebView) {
    fun sendCommand(command: String) {
        webView.evaluateJavascript("window.mraidBridge && window.mraidBridge(${JSONObject.quote(command)});", null)
    }
}
