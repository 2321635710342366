/*
 * Handles page loads, link taps and load errors for the full-screen video's web view, and its
 * behaviour depends on the video's skipped flag. Before skipping, a finished page starts the
 * player script at offsetTime, marks the video started and launches StartAdSession. After
 * skipping, the page acts as an end card: it is marked ready, reports a creative view and sends
 * ready and state commands to the ad tracker. Host lookup, connect or timeout errors on the main
 * frame or on startUrl finish the video.
 */
package ad.vast.video

import android.content.Intent
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import adstate.LoadState

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class VideoWebViewClient(private val video: ShowFullScreenVideo, private val startUrl: String?) :
    WebViewClient() {

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        try {
            // Main-frame or video host lookup, connect and timeout failures end the ad
            if (error != null && (request?.isForMainFrame == true || request?.url?.toString() == startUrl) && (error.errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                        error.errorCode == WebViewClient.ERROR_CONNECT ||
                        error.errorCode == WebViewClient.ERROR_TIMEOUT)
            ) {
                // A failure callback is sent only before onPageFinished has set started; after
                // that, the video just finishes.
                if (!video.started.get())
                    ShowFullScreenVideo.adCallback?.onAdFailedToDisplay(error.errorCode, "Network Error")
                video.finish()
            } else
                super.onReceivedError(view, request, error)
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Returning true tells WebView that the crash was handled, so the app is not killed, and the
     * dead view is destroyed.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        view?.destroy()
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return if (video.skipped.get()) {
            Uri.parse(url)?.let {
                video.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                video.adTracker?.sendCommand("open")
            }
            // Taps made before the end card finishes loading still open the link, but they record
            // no click event or callback.
            if (video.ready.get()) {
                synchronized(video) { video.events.add(Pair(System.currentTimeMillis(), "clickEndCard")) }
                ShowFullScreenVideo.adCallback?.onAdClicked(false)
                CoroutineScope(Dispatchers.Main).launch { ClickInteractionEvent(video).run() }
            }
            true
        } else {
            super.shouldOverrideUrlLoading(view, url)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        try {
            if (!video.skipped.get()) {
                // For offsetTime 5, this runs beginVideo(5, true).
                video.webView?.evaluateJavascript(
                    "beginVideo(" + video.offsetTime + ", " + true + ")",
                    null
                )
                if (url == startUrl)
                    video.webView?.evaluateJavascript("countdownPaused = false;", null)
                video.started.set(true)
                CoroutineScope(Dispatchers.Main).launch { StartAdSession(video).run() }
            } else {
                video.ready.set(true)
                ShowFullScreenVideo.adCallback?.onAdCreativeView()
                synchronized(video) { video.events.add(Pair(System.currentTimeMillis(), "creativeView")) }
                // The state is set first because the state-change command embeds it in its query.
                video.loadState = LoadState.DEFAULT
                video.adTracker?.sendCommand("fireMraidReadyEvent")
                video.adTracker?.sendCommand("fireMraidStateChangeEvent?newAdState=" + video.loadState)
            }
        } catch (e: Throwable) {
            try {
                // Code 900 with the stack trace is reported only before skipping; an end-card
                // error just finishes the video.
                if (!video.skipped.get()) {
                    val error =
                        e.stackTrace.joinToString("\n")
                    ShowFullScreenVideo.adCallback?.onAdFailedToDisplay(
                        900,
                        "${e.message}\n$error"
                    )
                }
                video.finish()
            } finally {
                // The finally block runs the base handler even if finish throws, and the return
                // keeps the handler from running a second time.
                super.onPageFinished(view, url)
            }
            return
        }
        super.onPageFinished(view, url)
    }
}
