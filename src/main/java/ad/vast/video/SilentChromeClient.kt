package ad.vast.video

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/** The player page's chrome client: keeps the page's console messages out of the log. */
class SilentChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean = true
}
