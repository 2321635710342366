/*
 * Collects per-session ad statistics into the in-memory userData tree and per-item in-house
 * counters in inHouseData. Each public record method drops empty ids, then queues the matching
 * private store method on TaskExecutor.runUserDataTask, so in this object the tree changes only
 * inside those tasks. The tree is keyed first by AdCache.currentKey(), then by ad unit id, then by
 * SSP name. Only storeRequest, storeLaunchTime and storeSspRequest create missing nodes; the
 * revenue, load, failure and impression writers return quietly when a node is absent, so a request
 * must be recorded first for later events to count. Each store method catches any Throwable and
 * sends its stack trace to ErrorReporter under its own type tag.
 */
package ad.cache

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min
import tech.jalvalor.core_sdk.core.AdUnitStats
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.core.NetworkInfo
import tech.jalvalor.core_sdk.core.KeyedOptions
import tech.jalvalor.core_sdk.core.SdkConfigHolder
import tech.jalvalor.core_sdk.core.SspStats
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.core.TrackingEvent

/**
 * AdStats
 * - Purpose: Statistics collection for ad performance
 * - Tracks: Revenue, loads, impressions, clicks, failure timing, per-SSP breakdowns
 * - Storage: Maintains TrackingEvent object in memory; includes in-house ad stats
 */
object AdStats {

    /**
     * Read by storeLaunchTime, which subtracts it from the current time to get a launch duration;
     * nothing in this object sets it.
     */
    @JvmField
    val launchTime = AtomicLong(0L)

    /**
     * Ad unit ids that already have a launch sample; storeLaunchTime checks and fills it, so each
     * id adds timing at most once while it stays in the list.
     */
    @JvmField
    val launchedAdUnits = CopyOnWriteArrayList<String>()

    // User telemetry state, populated during the session
    @JvmField
    @Volatile
    var userData: TrackingEvent = TrackingEvent()

    // In-house ad stats
    @JvmField
    @Volatile
    var inHouseData: SdkConfigHolder = SdkConfigHolder()

    /**
     * Returns the live object held in the field, not a copy, so callers see counters change as
     * queued tasks run.
     */
    @JvmStatic
    fun getUserData(): TrackingEvent = userData

    /**
     * An empty ad unit id is dropped here, while an unknown SSP name is only skipped later, at the
     * SSP-level totals.
     */
    @JvmStatic
    fun recordRevenue(revenue: Double, adUnitId: String, sspName: String) {
        if (adUnitId.isEmpty()) return
        TaskExecutor.runUserDataTask { storeRevenue(revenue, adUnitId, sspName) }
    }

    /**
     * The duration is computed inside the task, not at this call, so any wait before the task runs
     * is included in the failure time.
     */
    @JvmStatic
    fun recordLoadFailure(startMillis: Long, adUnitId: String, sspName: String) {
        if (adUnitId.isEmpty()) return
        TaskExecutor.runUserDataTask { storeLoadFailure(startMillis, adUnitId, sspName) }
    }

    /**
     * Both ids must be non-empty, since the SSP name selects the per-SSP load counters and timing.
     */
    @JvmStatic
    fun recordLoaded(startMillis: Long, isInHouse: Boolean, adUnitId: String, sspName: String) {
        if (adUnitId.isEmpty() || sspName.isEmpty()) return
        TaskExecutor.runUserDataTask {
            storeLoaded(startMillis, isInHouse, adUnitId, sspName)
        }
    }

    /**
     * Only clicks with sspName "13" and non-null InHouseInfo are stored; every other click writes
     * nothing.
     */
    @JvmStatic
    fun recordClick(context: Context, sspName: String, inHouseInfo: InHouseInfo?) {
        if (sspName == "13" && inHouseInfo != null) {
            TaskExecutor.runUserDataTask { storeInHouseClick(inHouseInfo, context) }
        }
    }

    /**
     * Queues storeLaunchTime, which creates the key and unit nodes and adds the one-time launch
     * sample.
     */
    @JvmStatic
    fun recordLaunchTime(adUnitId: String) {
        if (adUnitId.isEmpty()) return
        TaskExecutor.runUserDataTask { storeLaunchTime(adUnitId) }
    }

    /**
     * Queues storeSspRequest, the only writer that creates SspStats nodes.
     */
    @JvmStatic
    fun recordSspRequest(adUnitId: String, sspName: String, isInHouse: Boolean) {
        if (adUnitId.isEmpty() || sspName.isEmpty()) return
        TaskExecutor.runUserDataTask { storeSspRequest(adUnitId, sspName, isInHouse) }
    }

    /**
     * No id is checked here; storeImpression handles the in-house branch and the tree lookups
     * itself.
     */
    @JvmStatic
    fun recordImpression(adUnitId: String, inHouseInfo: InHouseInfo?, context: Context, sspName: String) {
        TaskExecutor.runUserDataTask {
            storeImpression(sspName, inHouseInfo, context, adUnitId)
        }
    }

    /**
     * Record in-house ad click
     *
     * Counts every click; when the last fetch is more than an hour old a refetch is triggered too.
     *
     * @param inHouseInfo In-house ad data
     * @param context Android context
     */
    private fun storeInHouseClick(inHouseInfo: InHouseInfo, context: Context) {
        // The click counter moves on every click. A refetch is triggered only when the last fetch
        // is over an hour old (3600000 ms).
        try {
            // Last fetch older than one hour
            val isExpired = AdCache.config.q < System.currentTimeMillis() - 3600000

            // Find-or-create the in-house entry keyed by inHouseInfo.a, so the first click for a
            // new key leaves its counter at 1.
            val stats = inHouseData.items.backing.firstOrNull { it.key == inHouseInfo.a } ?: run {
                val newStats = NetworkInfo(inHouseInfo.a)
                inHouseData.items.backing.add(newStats)
                newStats
            }
            stats.clicks++

            // Trigger refetch if fetch state is expired
            if (isExpired) {
                // Passes NetworkMonitor a callback that calls checkSspStatus with forceFetch and
                // bypassInterval both true.
                NetworkMonitor(context) {
                    AdCache.checkSspStatus(context, forceFetch = true, bypassInterval = true)
                }
            }
        } catch (t: Throwable) {
            // Any failure here, including while setting up the refetch, is reported under this tag
            // instead of reaching the task runner.
            ErrorReporter.reportError(
                errorMessage = t.stackTraceToString(),
                type = "SET_CLICK_DATA_EXCEPTION"
            )
        }
    }

    private fun storeRevenue(revenue: Double, adUnitId: String, sspName: String) {
        try {
            // Returns without writing if the key or unit node does not exist yet; nothing in this
            // method creates them.
            val key = AdCache.currentKey()
            val keyedOptions = userData.extras.backing.firstOrNull { it.key == key } ?: return
            val unit = keyedOptions.options.backing.firstOrNull { it.adUnitId == adUnitId } ?: return
            // Revenue and this impressions field move together at unit level: two calls of 0.02
            // leave revenue 0.04 and impressions 2. This count is separate from
            // counters.impressions, which storeImpression raises.
            unit.revenue += revenue
            unit.impressions++

            val ssp = unit.sspStats.backing.firstOrNull { it.key == sspName } ?: return
            ssp.revenue += revenue
            ssp.impressions++
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                errorMessage = t.stackTraceToString(),
                type = "SET_REVENUE_DATA_EXCEPTION"
            )
        }
    }

    private fun storeLoadFailure(startMillis: Long, adUnitId: String, sspName: String) {
        try {
            // Example: startMillis 1000 and a task run at 1250 give 250, which is added to total
            // with count raised by one, so total divided by count is the mean; max and min take it
            // in as well.
            val duration = System.currentTimeMillis() - startMillis
            val key = AdCache.currentKey()
            val keyedOptions = userData.extras.backing.firstOrNull { it.key == key } ?: return
            val unit = keyedOptions.options.backing.firstOrNull { it.adUnitId == adUnitId } ?: return
            val ssp = unit.sspStats.backing.firstOrNull { it.key == sspName } ?: return

            ssp.failTiming.apply {
                total += duration
                count++
                max = max(max, duration)
                min = min(min, duration)
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                errorMessage = t.stackTraceToString(),
                type = "SET_FAILED_TO_LOAD_DATA_EXCEPTION"
            )
        }
    }

    private fun storeLoaded(startMillis: Long, isInHouse: Boolean, adUnitId: String, sspName: String) {
        try {
            val duration = System.currentTimeMillis() - startMillis
            val key = AdCache.currentKey()
            val keyedOptions = userData.extras.backing.firstOrNull { it.key == key } ?: return
            val unit = keyedOptions.options.backing.firstOrNull { it.adUnitId == adUnitId } ?: return

            // Unit counters are raised before the SSP lookup, so a load for an unknown SSP still
            // counts at unit level but adds no timing.
            unit.counters.loads++
            if (isInHouse) unit.inHouseCounters.loads++

            val ssp = unit.sspStats.backing.firstOrNull { it.key == sspName } ?: return
            ssp.counters.loads++
            if (isInHouse) ssp.inHouseCounters.loads++

            ssp.loadTiming.apply {
                total += duration
                count++
                max = max(max, duration)
                min = min(min, duration)
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                errorMessage = t.stackTraceToString(),
                type = "SET_LOADED_DATA_EXCEPTION"
            )
        }
    }

    private fun storeLaunchTime(adUnitId: String) {
        try {
            val key = AdCache.currentKey()
            // Launch duration is the time since launchTime, measured when this task runs.
            val duration = System.currentTimeMillis() - launchTime.get()

            // Creating the key node here is what lets later revenue, load and impression writes
            // find it.
            val keyedOptions = userData.extras.backing.firstOrNull { it.key == key } ?: run {
                val newKey = KeyedOptions(key)
                userData.extras.backing.add(newKey)
                newKey
            }

            val unit = keyedOptions.options.backing.firstOrNull { it.adUnitId == adUnitId } ?: run {
                val newUnit = AdUnitStats(adUnitId)
                keyedOptions.options.backing.add(newUnit)
                newUnit
            }

            // launchedAdUnits holds only the ad unit id, not currentKey, so a unit gets one launch
            // sample across all keys.
            unit.apply {
                // Launch timing is recorded only once per ad unit
                if (!launchedAdUnits.contains(adUnitId)) {
                    launchedAdUnits.add(adUnitId)
                    timing.apply {
                        total += duration
                        count++
                        max = max(max, duration)
                        min = min(min, duration)
                    }
                }

                // Raised on every call, including repeat calls after the first launch sample.
                inHouseCounters.requests++
            }
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                errorMessage = t.stackTraceToString(),
                type = "SET_LAUNCH_TIME_DATA_EXCEPTION"
            )
        }
    }

    private fun storeSspRequest(adUnitId: String, sspName: String, isInHouse: Boolean) {
        try {
            val key = AdCache.currentKey()
            val keyedOptions = userData.extras.backing.firstOrNull { it.key == key } ?: run {
                val newKey = KeyedOptions(key)
                userData.extras.backing.add(newKey)
                newKey
            }

            val unit = keyedOptions.options.backing.firstOrNull { it.adUnitId == adUnitId } ?: run {
                val newUnit = AdUnitStats(adUnitId)
                keyedOptions.options.backing.add(newUnit)
                newUnit
            }

            // Find-or-create the SSP node; in this object only this method creates SspStats, so
            // SSP-level revenue, load, failure and impression writes need a prior request for that
            // SSP.
            val ssp = unit.sspStats.backing.firstOrNull { it.key == sspName } ?: run {
                val newSsp = SspStats(sspName)
                unit.sspStats.backing.add(newSsp)
                val result = newSsp
                result
            }
            ssp.counters.requests++
            if (isInHouse) ssp.inHouseCounters.requests++
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                errorMessage = t.stackTraceToString(),
                type = "SET_SSP_REQUEST_DATA_EXCEPTION"
            )
        }
    }

    private fun storeImpression(sspName: String, inHouseInfo: InHouseInfo?, context: Context, adUnitId: String) {
        // The in-house branch has its own try block, so a failure there is reported separately and
        // the general counters below are still written.
        val isInHouse = sspName == "13"
        if (isInHouse && inHouseInfo != null) {
            try {
                val stats = inHouseData.items.backing.firstOrNull { it.key == inHouseInfo.a } ?: run {
                    val newStats = NetworkInfo(inHouseInfo.a)
                    inHouseData.items.backing.add(newStats)
                    newStats
                }
                // The per-item counter is raised before FrequencyCapper is called, so a
                // FrequencyCapper failure leaves the count raised but skips the refetch check.
                stats.impressions++
                FrequencyCapper.recordImpression(inHouseInfo.g, inHouseInfo.a)

                // Trigger refetch if the last fetch is older than one hour
                val isExpired = AdCache.config.q < System.currentTimeMillis() - 3600000
                if (isExpired) {
                    NetworkMonitor(context) {
                        AdCache.checkSspStatus(context, forceFetch = true, bypassInterval = true)
                    }
                }
            } catch (t: Throwable) {
                ErrorReporter.reportError(
                    errorMessage = t.stackTraceToString(),
                    type = "SET_IN_HOUSE_STATS_EXCEPTION"
                )
            }
        }

        // Runs for every impression, in-house or not; each counter is also raised in its in-house
        // copy when isInHouse is true.
        try {
            val key = AdCache.currentKey()
            val keyedOptions = userData.extras.backing.firstOrNull { it.key == key } ?: return
            val unit = keyedOptions.options.backing.firstOrNull { it.adUnitId == adUnitId } ?: return
            // Raised before the SSP lookup, so an impression for an unknown SSP still counts at
            // unit level.
            unit.counters.impressions++
            if (isInHouse) unit.inHouseCounters.impressions++
            val ssp = unit.sspStats.backing.firstOrNull { it.key == sspName } ?: return
            ssp.counters.impressions++
            if (isInHouse) ssp.inHouseCounters.impressions++
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                errorMessage = t.stackTraceToString(),
                type = "SET_IMPRESSION_DATA_EXCEPTION"
            )
        }
    }

    /**
     * Records a unit request and creates the key and unit nodes that the revenue, load and
     * impression writers need.
     */
    @JvmStatic
    fun recordRequest(adUnitId: String) {
        if (adUnitId.isEmpty()) return

        TaskExecutor.runUserDataTask { storeRequest(adUnitId) }
    }

    private fun storeRequest(adUnitId: String) {
        try {
            val key = AdCache.currentKey()
            val keyedOptions = userData.extras.backing.firstOrNull { it.key == key } ?: run {
                val newKey = KeyedOptions(key)
                userData.extras.backing.add(newKey)
                newKey
            }
            val unit = keyedOptions.options.backing.firstOrNull { it.adUnitId == adUnitId } ?: run {
                val newUnit = AdUnitStats(adUnitId)
                keyedOptions.options.backing.add(newUnit)
                newUnit
            }
            // This is counters.requests, distinct from inHouseCounters.requests, which
            // storeLaunchTime raises.
            unit.counters.requests++
        } catch (t: Throwable) {
            ErrorReporter.reportError(
                errorMessage = t.stackTraceToString(),
                type = "SET_REQUEST_DATA_EXCEPTION"
            )
        }
    }
}
