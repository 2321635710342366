package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.CopyOnWriteListWrapper
import kotlinx.serialization.Serializable

/**
 * A missing settings field decodes to a new empty list, not null.
 */
@Serializable
@Keep
data class SettingsHolder(
    val settings: CopyOnWriteListWrapper<EventRecord> = CopyOnWriteListWrapper<EventRecord>()
)
