package tech.jalvalor.core_sdk.core

import ad.cache.CopyOnWriteListWrapper
import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** One ad unit's stats of a day (AdStats): counters, launch timing, revenue and its SSPs. */
@Serializable
@Keep
data class AdUnitStats(
    val adUnitId: String = "",
    val counters: StatCounters = StatCounters(),
    val inHouseCounters: StatCounters = StatCounters(),
    val timing: TimingStats = TimingStats(),
    val sspStats: CopyOnWriteListWrapper<SspStats> = CopyOnWriteListWrapper(),
    var revenue: Double = 0.0,
    var impressions: Int = 0
)

/** One SSP's stats within an ad unit (AdStats). */
@Serializable
@Keep
data class SspStats(
    val key: String = "",
    val counters: StatCounters = StatCounters(),
    val inHouseCounters: StatCounters = StatCounters(),
    val loadTiming: TimingStats = TimingStats(),
    val failTiming: TimingStats = TimingStats(),
    var revenue: Double = 0.0,
    var impressions: Int = 0
)

/** Requests, loads and impressions counted by AdStats. */
@Serializable
@Keep
data class StatCounters(var requests: Int = 0, var loads: Int = 0, var impressions: Int = 0)

/** Durations (ms) summed with their count, longest and shortest (AdStats). */
@Serializable
@Keep
data class TimingStats(var total: Long = 0L, var count: Int = 0, var max: Long = 0L, var min: Long = Long.MAX_VALUE)
