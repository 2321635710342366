package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's in-house answer (decrypted): a the cache times "hours,hours", b the in-house ads as
 * text. Both keys are required, as in the first commit's O4Serializer: an answer without them
 * fails to decode, and SdkPreferences.saveInHouseApi keeps the stored in-house config.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.o4")
@Keep
data class InHouseConfig(
    val a: String,
    val b: List<SdkSettings>
)
