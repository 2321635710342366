package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.CopyOnWriteListWrapper
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The stored in-house counters, one NetworkInfo per in-house ad. */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h1")
@Keep
data class SdkConfigHolder(
    @SerialName("a") val items: CopyOnWriteListWrapper<NetworkInfo> = CopyOnWriteListWrapper()
)
