package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.CopyOnWriteListWrapper
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Win and loss notices of one ad unit: counts and prices (NoticeSender). */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h6")
@Keep
data class BidEntry(
    @SerialName("a") val adUnitId: String = "",
    @SerialName("d") var winCount: Long = 0L,
    @SerialName("e") var winPrice: Double = 0.0,
    @SerialName("f") var lossCount: Long = 0L,
    @SerialName("g") var lossPrice: Double = 0.0,
    @SerialName("i") var i: Double = 0.0,
    @SerialName("j") var j: String = "",
    @SerialName("k") var k: Double = 0.0
)
