/*
 * Injects tracking markup into a WebView by evaluating JavaScript. Trackers are grouped by id and
 * then by type. For the given id, each type 1 URL becomes a hidden 1x1 image and each type 2 URL
 * becomes a script tag, and both are appended to document.body.
 */
package tracking

import android.webkit.WebView
import org.json.JSONObject

object TrackingInjector {

    @JvmStatic
    fun injectTrackers(
        webView: WebView,
        id: Int,
        trackers: Map<Int, Map<Int, List<String>>>,
    ) {
        // An id with no entry injects nothing. Types other than the two constants produce null and
        // are skipped.
        trackers[id]?.forEach { (type, values) ->

            values.forEach { url ->
                val evalCode = when (type) {
                    // JSONObject.quote escapes the URL into a quoted JavaScript string literal, so
                    // quotes inside it cannot end the literal.
                    TRACKER_IMAGE ->
                        """
                var img = document.createElement('img');
                img.src = ${JSONObject.quote(url)};
                img.width = 1;
                img.height = 1;
                img.style.display = "none";
                document.body.appendChild(img);
            """

                    TRACKER_OMSDK ->
                        """
                var script = document.createElement('script');
                script.src = ${JSONObject.quote(url)};
                script.type = "text/javascript";
                document.body.appendChild(script);
            """

                    else -> null
                }

                evalCode?.let {
                    // The script's result is ignored because the callback is null.
                    webView.evaluateJavascript(it.trimIndent(), null)
                }
            }
        }
    }

    private const val TRACKER_IMAGE = 1
    private const val TRACKER_OMSDK = 2
}
