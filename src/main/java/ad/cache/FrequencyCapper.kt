/*
 * Keeps per-ad-unit impression timestamps in the shared cache and decides whether an ad unit has
 * reached its frequency cap. recordImpression appends the current time to the unit's history while
 * holding a lock. checkFrequencyCap and isInHouseCapped first remove timestamps older than the
 * interval and then compare the remaining count with the cap; a negative cap turns capping off.
 * When checkFrequencyCap finds the cap reached, it does not run func. It may schedule a delayed
 * reset of the request flag followed by cacheFunc, and it can report the failure to listeners.
 */
package ad.cache

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.AdCacheWrapper
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.SdkResponseItem
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

object FrequencyCapper {

    /**
     * Volatile so that every thread sees a replaced wrapper. recordImpression locks on this
     * object, not on cache.
     */
    @Volatile
    var cache = AdCacheWrapper()

    fun recordImpression(frequencyCap: Int, adUnitId: String) {
        if (frequencyCap < 0) return
        try {
            val now = System.currentTimeMillis()
            synchronized(this) {
                // The lookup and the insert share one lock, so two first impressions for the same
                // unit cannot create two separate histories.
                val history = cache.impressions.backing.find { it.adUnitId == adUnitId }

                if (history != null) {
                    history.timestamps.backing.add(now)
                } else {
                    val newHistory = SdkResponseItem(
                        adUnitId,
                        ConcurrentQueueCollection(ConcurrentLinkedQueue(
                            listOf(now)
                        ))
                    )
                    cache.impressions.backing.add(newHistory)
                }
            }

        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "UPDATE_FREQ_CAP_EXCEPTION")
        }
    }

    fun checkFrequencyCap(
        adUnitInfo: AdUnitInfo,
        viewAdListener: CrackleAdViewAdListener?,
        adListener: CrackleAdListener?,
        notifyOnFailure: Boolean,
        isAdRequestInitiated: AtomicBoolean,
        cacheFunc: () -> Unit,
        func: () -> Unit
    ) {
        // Records whether func has already run, so the catch runs it only when the failure
        // happened before the call, never after func itself threw.
        var funcStarted = false
        try {
            if (adUnitInfo.l < 0) {
                funcStarted = true
                func.invoke()
                return
            }

            val now = System.currentTimeMillis()
            // m is in seconds; for example, m = 60 gives an interval of 60000 ms.
            val intervalMs = adUnitInfo.m * 1000L

            val impressionHistory = cache.impressions.backing.find { it.adUnitId == adUnitInfo.b }
            // Drop impressions older than the capping interval
            impressionHistory?.timestamps?.removeAll { timestamp ->
                now - timestamp > intervalMs
            }
            val impressionCount = impressionHistory?.timestamps?.size ?: 0

            // Example: with l = 3, m = 60 and three impressions in the last minute, the count is
            // 3, which is at least 3, so the request is capped.
            if (impressionCount >= adUnitInfo.l) {
                val oldestTimestamp = impressionHistory?.timestamps?.firstOrNull() ?: now
                // Time until the oldest remaining impression leaves the window, since the queue
                // keeps insertion order. For example, an oldest impression 20 s ago with a 60 s
                // interval gives 40000 ms.
                val timeRemaining = intervalMs - (now - oldestTimestamp)

                // compareAndSet lets only one caller schedule the delayed release while the flag
                // stays set.
                if (AdCache.isRefreshable(adUnitInfo) && isAdRequestInitiated.compareAndSet(false, true)) {
                    TaskExecutor.runBackgroundTaskWithDelay(
                        { releaseRequestFlag(isAdRequestInitiated, cacheFunc) },
                        timeRemaining
                    )
                }

                if (notifyOnFailure) {
                    viewAdListener?.onAdFailedToLoad(AdErrors.frequencyCappingReached)
                    adListener?.onAdFailedToLoad(AdErrors.frequencyCappingReached)
                }
                return
            }

            funcStarted = true
            func.invoke()
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "CHECK_FREQ_CAP_EXCEPTION")
            // On error it lets the ad load go ahead rather than block it.
            if (!funcStarted) func.invoke()
        }
    }

    private fun releaseRequestFlag(isAdRequestInitiated: AtomicBoolean, cacheFunc: () -> Unit) {
        isAdRequestInitiated.set(false)
        cacheFunc.invoke()
    }

    fun isInHouseCapped(inHouseInfo: InHouseInfo): Boolean {
        // A negative g means the in-house unit is never capped.
        if (inHouseInfo.g < 0) return false
        try {
            val now = System.currentTimeMillis()
            val intervalMs = inHouseInfo.h * 1000L

            val impressionHistory = cache.impressions.backing.find { it.adUnitId == inHouseInfo.a }
            // Drop impressions older than the capping interval
            impressionHistory?.timestamps?.removeAll { timestamp ->
                now - timestamp > intervalMs
            }
            val impressionCount = impressionHistory?.timestamps?.size ?: 0

            // Returns true when capped. Any exception returns false, so an error never blocks the
            // in-house ad.
            return impressionCount >= inHouseInfo.g
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "CHECK_IN_HOUSE_FREQ_CAP_EXCEPTION")
            return false
        }
    }
}
