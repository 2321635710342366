package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.CopyOnWriteListWrapper
import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so either may be absent when decoded.
 */
@Serializable
@Keep
data class KeyedOptions(
    val key: String = "",
    val options: CopyOnWriteListWrapper<List<String>> = CopyOnWriteListWrapper<List<String>>()
)
