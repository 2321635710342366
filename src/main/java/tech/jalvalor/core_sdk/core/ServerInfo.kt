package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.CopyOnWriteListWrapper
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The stored in-house answer: the in-house ads and the two times (ms) until which they stand. */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h3")
@Keep
data class ServerInfo(
    @SerialName("a") val mcDt: Long = 0L,
    @SerialName("b") val signedPayload: CopyOnWriteListWrapper<InHouseInfo> = CopyOnWriteListWrapper(),
    @SerialName("c") val mcIc: Long = 0L
)
