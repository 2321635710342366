package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The server's in-house answer (decrypted): a the cache times "hours,hours", b the in-house ads as text. */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.o4")
@Keep
data class InHouseConfig(
    val a: String = "",
    val b: List<SdkSettings> = emptyList()
)
