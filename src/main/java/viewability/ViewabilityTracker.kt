package viewability

import android.graphics.Rect
import android.webkit.WebView
import timer.PeriodicTask
import tracking.TrackingInjector

/**
 * Injects the bid's event trackers (event type to method to URLs) into the page: the impression
 * trackers (event 1) at once, the viewable ones (event 2) once the page is on screen, checked
 * every second.
 */
class ViewabilityTracker(
    private val webView: WebView,
    private val eventTrackers: Map<Int, Map<Int, List<String>>>,
) : PeriodicTask() {
    override val runnable: Runnable = object : Runnable {
        private var impressed = false

        override fun run() {
            if (!impressed) {
                impressed = true
                TrackingInjector.injectTrackers(webView, EVENT_IMPRESSION, eventTrackers)
            }
            if (webView.isShown && webView.getGlobalVisibleRect(Rect())) {
                TrackingInjector.injectTrackers(webView, EVENT_VIEWABLE, eventTrackers)
            } else {
                handler.postDelayed(this, 1000L)
            }
        }
    }

    private companion object {
        const val EVENT_IMPRESSION = 1
        const val EVENT_VIEWABLE = 2
    }
}
