package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.ConcurrentQueueCollection
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The impression times (ms) of one ad unit. */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.f2")
@Keep
data class SdkResponseItem(
    @SerialName("a") val adUnitId: String,
    @SerialName("b") val timestamps: ConcurrentQueueCollection<Long> = ConcurrentQueueCollection()
)
