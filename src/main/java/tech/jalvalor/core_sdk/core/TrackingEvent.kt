package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.CopyOnWriteListWrapper
import ad.cache.randomAlphanumeric
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The stored SDK data: per-key counters (extras), the SDK version it was written by (source) and
 * the install's random id (channel), which the SSPs get as crackle id and error logs as user id.
 * If timestamp is absent when decoding, it takes the time of decoding, not creation.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d1")
@Keep
data class TrackingEvent(
    @SerialName("a") var timestamp: Long = System.currentTimeMillis(),
    @SerialName("b") var extras: CopyOnWriteListWrapper<KeyedOptions> = CopyOnWriteListWrapper<KeyedOptions>(),
    @SerialName("c") var source: String = "",
    @SerialName("d") val channel: String = randomAlphanumeric(),
)
