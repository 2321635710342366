package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.AdConfigDefaults
import ad.cache.CopyOnWriteListWrapper
import kotlinx.serialization.Serializable

/**
 * If timestamp is absent when decoding, it takes the time of decoding, not creation.
 */
@Serializable
@Keep
data class TrackingEvent(
    var timestamp: Long = System.currentTimeMillis(),
    var extras: CopyOnWriteListWrapper<BidExtras> = CopyOnWriteListWrapper<BidExtras>(),
    var source: String = "",
    val channel: String = AdConfigDefaults.CHANNEL,
)
