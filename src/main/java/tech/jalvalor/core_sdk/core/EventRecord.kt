/*
 * Immutable serializable event record; its property names serve unchanged as serialized field
 * names.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class EventRecord(
    val name: String,
    val code: String,
    val kind: String,
    val weight: Double,
    val startTime: Long,
    val payload: String
)
