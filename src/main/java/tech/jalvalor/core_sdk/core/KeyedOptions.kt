/*
 * Pairs a string key with a list of AdUnitStats entries, both empty by default.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.CopyOnWriteListWrapper
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Renaming these serial names breaks decoding of earlier serialized data.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.d2")
@Keep
data class KeyedOptions(
    @SerialName("a") val key: String = "",
    @SerialName("b") val options: CopyOnWriteListWrapper<AdUnitStats> = CopyOnWriteListWrapper<AdUnitStats>()
)
