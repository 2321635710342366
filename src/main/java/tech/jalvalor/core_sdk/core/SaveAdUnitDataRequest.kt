package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The body AdUnitSaver posts to saveSDKAdUnitData: a batch of a day's ad unit stats (a) or of their
 * SSP stats (b). The keys of this class and of SatelliteHandsetDataItem follow HandsetDataItem's
 * letters (a guess: the first commit gives no serializer for them).
 */
@Serializable
@Keep
data class SaveAdUnitDataRequest(
    @SerialName("a") val adUnits: List<HandsetDataItem>,
    @SerialName("b") val impressions: List<SatelliteHandsetDataItem>
)

/** One ad unit's stats of one day (sspName holds the day's key), every value as text. */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.i2")
@Keep
data class HandsetDataItem(
    @SerialName("a") val packageName: String,
    @SerialName("b") val sdkVersion: String,
    @SerialName("c") val userId: String,
    @SerialName("d") val sdkId: String,
    @SerialName("e") val gaid: String,
    @SerialName("f") val adId: String,
    @SerialName("g") val sspName: String,
    @SerialName("h") val adUnitId: String,
    @SerialName("i") val timingTotal: String,
    @SerialName("j") val timingCount: String,
    @SerialName("k") val timingMax: String,
    @SerialName("l") val timingMin: String,
    @SerialName("m") val requests: String,
    @SerialName("n") val loads: String,
    @SerialName("o") val impressions: String,
    @SerialName("p") val inHouseRequests: String,
    @SerialName("q") val inHouseLoads: String,
    @SerialName("r") val inHouseImpressions: String,
    @SerialName("s") val revenue: String,
    @SerialName("t") val impressionCount: String
)

/** One SSP's stats within an ad unit of one day (impressionId holds the SSP's name). */
@Serializable
@Keep
data class SatelliteHandsetDataItem(
    @SerialName("a") val packageName: String,
    @SerialName("b") val sdkVersion: String,
    @SerialName("c") val userId: String,
    @SerialName("d") val sdkId: String,
    @SerialName("e") val gaid: String,
    @SerialName("f") val adId: String,
    @SerialName("g") val sspName: String,
    @SerialName("h") val adUnitId: String,
    @SerialName("i") val impressionId: String,
    @SerialName("j") val loadTimingTotal: String,
    @SerialName("k") val loadTimingCount: String,
    @SerialName("l") val loadTimingMax: String,
    @SerialName("m") val loadTimingMin: String,
    @SerialName("n") val failTimingTotal: String,
    @SerialName("o") val failTimingCount: String,
    @SerialName("p") val failTimingMax: String,
    @SerialName("q") val failTimingMin: String,
    @SerialName("r") val requests: String,
    @SerialName("s") val loads: String,
    @SerialName("t") val impressions: String,
    @SerialName("u") val inHouseRequests: String,
    @SerialName("v") val inHouseLoads: String,
    @SerialName("w") val inHouseImpressions: String,
    @SerialName("x") val revenue: String,
    @SerialName("y") val impressionCount: String
)
