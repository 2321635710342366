/*
 * Handles an MREC video ad's WebView, branching on the video's isSkipped flag. Before skipping, a
 * finished page starts playback, viewability tracking, a 2000 ms poll timer and an ad session.
 * After skipping, the page is treated as the end card: it fires creativeView trackers, sets
 * isMraidEnabled and signals MRAID readiness. Link clicks are only taken over after skipping.
 */
package ads.loader

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import adstate.LoadState
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo
import timer.PollTimer
import tracking.fireUrlList
import tracking.fireUrls
import viewability.ViewabilityTracker

internal class MrecVideoWebViewClient(
    private val mrecVideo: CrackleRtbMrecVideo
) : WebViewClient() {
    /**
     * Destroys the crashed view and returns true so the app process is not killed along with the
     * renderer.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        view?.destroy()
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Clicks before skipping, or with a null or empty URL, fall through to the default WebView
        // handling.
        if (!url.isNullOrEmpty() && mrecVideo.isSkipped.get()) {
            mrecVideo.openExternalUrl(url)
            mrecVideo.mraidBridge?.sendCommand("open")
            if (mrecVideo.isMraidEnabled.get()) {
                mrecVideo.endCards?.getOrNull(0)?.let { it.clickTrackingUrls.fireUrlList() }
                mrecVideo.trackingEvents.add(System.currentTimeMillis() to "clickEndCard")
                CoroutineScope(Dispatchers.Main).launch {
                    mrecVideo.clickEvent()
                }
            }
            return true
        }
        return super.shouldOverrideUrlLoading(view, url)
    }

    override fun onPageFinished(webView: WebView?, s: String?) {
        try {
            if (mrecVideo.isSkipped.get().not()) {
                mrecVideo.isStarted.set(true)

                // Viewability tracking only starts when event trackers exist; its runnable is then
                // posted to the tracker's own handler.
                mrecVideo.cleanupTask = mrecVideo.eventTrackers?.let {
                    ViewabilityTracker(webView!!, it)
                }
                mrecVideo.cleanupTask?.let {
                    it.handler.post(it.runnable)
                }
                PollTimer(mrecVideo.webView!!, PollTimerListener(mrecVideo), 2000L).start()

                CoroutineScope(Dispatchers.Main).launch {
                    AdSessionStartJob(mrecVideo).run()
                }
            } else {
                // Setting this lets later link clicks fire end-card click tracking and the OMID
                // click event.
                mrecVideo.isMraidEnabled.set(true)

                mrecVideo.adData?.linear?.trackingEvents?.let {
                    // Gathers every URL under creativeView keys of the linear tracking map into
                    // one list so they fire in one call.
                    val trackingUrls = it.filter { eventTracker -> "creativeView" == eventTracker.key }
                    ArrayList<String>().also { urls ->
                        trackingUrls.forEach { entry ->
                            urls.addAll(entry.value)
                        }
                    }.fireUrls()
                }
                mrecVideo.endCards?.getOrNull(0)?.trackingEvents?.let {
                    val trackingUrls = it.filter { eventTracker -> "creativeView" == eventTracker.key }
                    ArrayList<String>().also { urls ->
                        trackingUrls.forEach { entry ->
                            urls.addAll(entry.value)
                        }
                    }.fireUrls()
                }

                mrecVideo.trackingEvents.add(System.currentTimeMillis() to "creativeView")
                mrecVideo.bannerAdState = LoadState.DEFAULT
                mrecVideo.mraidBridge?.sendCommand("fireMraidReadyEvent")
                mrecVideo.mraidBridge?.sendCommand("fireMraidStateChangeEvent?newAdState=${mrecVideo.bannerAdState}")
            }
        } catch (throwable: Throwable) {
            // Errors after skipping are swallowed; only pre-skip failures reach the listener, with
            // message and stack trace.
            if (mrecVideo.isSkipped.get().not()) {
                mrecVideo.listener?.onAdFailedToDisplay(throwable.message + "\n" + throwable.stackTrace.joinToString("\n"))
            }
        } finally {
            // Runs even after an exception, so the base client always receives the page-finished
            // call.
            super.onPageFinished(webView, s)
        }
    }
}
