/*
 * Remembers returned numeric ad request ids in a concurrent map used as a set.
 * getAndSetIsAdReturned marks an id and tells whether it was already marked, while getIsAdReturned
 * only checks. Each call first queues clearExpiredAdIds as a background task. Ids that do not
 * parse as Long, and caught exceptions, both give false.
 */
package ad.cache

import tech.jalvalor.core_sdk.core.TaskExecutor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object AdReturnedCache {
    val adReturnedIdMap = ConcurrentHashMap<Long, Boolean>()

    fun getIsAdReturned(adRequestId: String): Boolean {
        scheduleCleanup()
        return try {
            val parsed = adRequestId.toLongOrNull()
            if (parsed != null) adReturnedIdMap.containsKey(parsed) else false
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "IS_AD_RETURNED_EXCEPTION")
            false
        }
    }

    fun getAndSetIsAdReturned(adRequestId: String): Boolean {
        scheduleCleanup()
        return try {
            val parsed = adRequestId.toLongOrNull()
            if (parsed != null) {
                // putIfAbsent yields null only for the call that inserts, so "42" gives false the
                // first time and true after that, until cleanup drops it.
                val alreadyReturned = adReturnedIdMap.putIfAbsent(parsed, true) != null
                alreadyReturned
            } else {
                false
            }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "GET_AND_SET IS_AD_RETURNED_EXCEPTION")
            false
        }
    }

    fun scheduleCleanup() {
        TaskExecutor.runBackgroundTask(::clearExpiredAdIds)
    }

    fun clearExpiredAdIds() {
        try {
            // Ids are compared with a time, so they are read as epoch milliseconds; ao = 5 gives a
            // cutoff of now minus 300000 ms.
            val cutoffTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(AdCache.config.ao.toLong())
            adReturnedIdMap.entries.removeAll { (requestId, _) -> requestId < cutoffTime }
        } catch (throwable: Throwable) {
            ErrorReporter.reportError(throwable.stackTraceToString(), "CLEAR_AD_RETURNED_EXCEPTION")
        }
    }
}
