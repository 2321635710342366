package metrics

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/** Process-wide RTB counters and ids that go into bid requests and reports. */
object AdMetricsCounters {
    val packageName = AtomicReference("")
    val publisherId = AtomicReference("")
    val impressionCount = AtomicInteger(0)
    val clickCount = AtomicInteger(0)
    val bannerImpressions = AtomicInteger(0)
    val bannerClicks = AtomicInteger(0)

    /** The tag a bid's reports carry: the impression tracker's host and path. */
    fun parseTracker(tracker: String): String = tracker.substringBefore('?')
}
