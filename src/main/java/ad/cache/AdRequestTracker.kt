package ad.cache

import tech.jalvalor.core_sdk.core.TaskExecutor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Tracks requested ad request IDs and clears expired entries.
 */
object AdRequestTracker {

    /**
     * Keys are request IDs parsed as Long. Values are always true, so only whether a key is
     * present matters.
     */
    val adRequestedIdMap = ConcurrentHashMap<Long, Boolean>()

    private var lastRequestId = 0L

    /** The time in ms as a request id, moved past the last one so that two requests in one ms differ. */
    @Synchronized
    fun newRequestId(): String {
        lastRequestId = maxOf(System.currentTimeMillis(), lastRequestId + 1)
        return lastRequestId.toString()
    }

    fun scheduleCleanup() {
        TaskExecutor.runBackgroundTask { clearExpiredRequests() }
    }

    /**
     * Returns whether the ID was already marked; marks it if it was not.
     */
    fun checkAndMarkRequested(adRequestId: String): Boolean {
        // A cleanup is queued on every check, before the lookup, and it runs in the background.
        scheduleCleanup()
        return try {
            // An ID that does not parse as a Long is never stored and always reports false.
            val id = adRequestId.toLongOrNull() ?: return false
            val alreadyRequested = adRequestedIdMap.putIfAbsent(id, true) != null
            alreadyRequested
        } catch (throwable: Throwable) {
            // Any failure is reported and then treated as not already requested.
            ErrorReporter.reportError(throwable.stackTraceToString(), "IS_AD_REQUESTED_OUTSIDE_EXCEPTION")
            false
        }
    }

    fun clearExpiredRequests() {
        try {
            // A key is removed once it is below now minus requestTtlMinutes in milliseconds. For
            // example, a TTL of 5 gives a cutoff of now − 300000.
            val cutoffTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(AdCache.config.ao.toLong())
            adRequestedIdMap.entries.removeAll { (id, _) ->
                id < cutoffTime
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "CLEAR_AD_REQUESTED_EXCEPTION")
        }
    }
}
