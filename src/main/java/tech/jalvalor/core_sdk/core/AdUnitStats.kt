package tech.jalvalor.core_sdk.core

import ad.cache.CopyOnWriteListWrapper
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One ad unit's stats of a day (AdStats): counters, launch timing, revenue and its SSPs.
 * isSynced is set once AdUnitSaver's upload of the entry was accepted.
 */
@Serializable
@Keep
data class AdUnitStats(
    val adUnitId: String = "",
    val counters: StatCounters = StatCounters(),
    val inHouseCounters: StatCounters = StatCounters(),
    val timing: TimingStats = TimingStats(),
    val sspStats: CopyOnWriteListWrapper<SspStats> = CopyOnWriteListWrapper(),
    var revenue: Double = 0.0,
    var impressions: Int = 0,
    var isSynced: Boolean = false
)

/** One SSP's stats within an ad unit (AdStats); isSynced as in AdUnitStats. */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d6")
@Keep
data class SspStats(
    @SerialName("a") val key: String = "",
    @SerialName("b") val loadTiming: TimingStats = TimingStats(),
    @SerialName("c") val failTiming: TimingStats = TimingStats(),
    @SerialName("d") val counters: StatCounters = StatCounters(),
    @SerialName("e") val inHouseCounters: StatCounters = StatCounters(),
    @SerialName("f") var revenue: Double = 0.0,
    @SerialName("g") var impressions: Long = 0L,
    @SerialName("h") var isSynced: Boolean = false
)

/** Requests, loads and impressions counted by AdStats. */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d5")
@Keep
data class StatCounters(
    @SerialName("a") var requests: Long = 0L,
    @SerialName("b") var loads: Long = 0L,
    @SerialName("c") var impressions: Long = 0L
)

/** Durations (ms) summed with their count, longest and shortest (AdStats). */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d4")
@Keep
data class TimingStats(
    @SerialName("a") var total: Long = 0L,
    @SerialName("b") var count: Long = 0L,
    @SerialName("c") var max: Long = 0L,
    @SerialName("d") var min: Long = Long.MAX_VALUE
)
