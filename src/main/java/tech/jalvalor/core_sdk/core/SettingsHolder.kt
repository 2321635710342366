/*
 * Wraps one list of EventRecord entries under serial name a; an absent list decodes as empty.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.CopyOnWriteListWrapper
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.jalvalor.core_sdk.core.b2")
@Keep
data class SettingsHolder(
    @SerialName("a") val settings: CopyOnWriteListWrapper<EventRecord> = CopyOnWriteListWrapper<EventRecord>()
)
