package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Clicks and impressions of one in-house ad (its key). */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h2")
@Keep
data class NetworkInfo(
    @SerialName("a") val key: String = "",
    @SerialName("b") var clicks: Int = 0,
    @SerialName("c") var impressions: Int = 0
)
