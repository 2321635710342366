package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.CopyOnWriteListWrapper
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The stored win/loss notice counts per ad unit. */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h5")
@Keep
data class AdMeta(
    @SerialName("a") var a: Long = 0L,
    @SerialName("b") val entries: CopyOnWriteListWrapper<BidEntry> = CopyOnWriteListWrapper()
)
