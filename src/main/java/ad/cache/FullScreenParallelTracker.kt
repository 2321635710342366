/*
 * Counts, per numeric ad request ID, how often incrementCounter was called for it, in one shared
 * concurrent map. getFullScreenParallelCount reads that map, and removeCounter or the expiry sweep
 * clears it. Each read queues clearExpiredCounters on a background task, so stale entries go away
 * without a separate timer. IDs are parsed as Long; a string that does not parse is ignored by
 * every method, and reading it returns 0.
 */
package ad.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.core.TaskExecutor

/**
 * Keeps a counter per ad request ID for full-screen ads and clears expired entries.
 */
object FullScreenParallelTracker {

    val errorCounterMap = ConcurrentHashMap<Long, AtomicInteger>()

    fun getFullScreenParallelCount(adRequestId: String): Int {
        // The sweep runs off the caller's thread, so this read may still see entries that are
        // about to expire.
        TaskExecutor.runBackgroundTask { clearExpiredCounters() }
        try {
            val id = adRequestId.toLongOrNull()
            if (id != null) {
                val cachedCount = errorCounterMap[id]
                if (cachedCount != null) {
                    return cachedCount.get()
                }
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "GET_FULL_SCREEN_PARALLEL_EXCEPTION")
        }
        // Reached for an unparsable ID, an ID with no counter, or after a reported exception.
        return 0
    }

    fun clearExpiredCounters() {
        try {
            // The ID itself is compared as a millisecond time: with ao = 5 the cutoff is now −
            // 300000, so an ID made 6 minutes ago is removed and one made 4 minutes ago stays.
            val cutoffTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(AdCache.config.ao.toLong())
            errorCounterMap.entries.removeAll {
                it.key < cutoffTime
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "CLEAR_FULL_SCREEN_EXCEPTION")
        }
    }

    fun incrementCounter(adRequestId: String) {
        try {
            val id = adRequestId.toLongOrNull()
            if (id != null) {
                // The first increment for an ID creates its counter at 0, so the count becomes 1.
                val counter = errorCounterMap.getOrPut(id) { AtomicInteger(0) }
                counter.incrementAndGet()
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "INC_FULL_SCREEN_PARALLEL_EXCEPTION")
        }
    }

    fun removeCounter(adRequestId: String) {
        try {
            val id = adRequestId.toLongOrNull()
            if (id != null) {
                errorCounterMap.remove(id)
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "REMOVE_FULL_SCREEN_PARALLEL_EXCEPTION")
        }
    }
}
