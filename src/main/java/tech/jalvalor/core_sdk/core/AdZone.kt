package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One network of an AdUnitConfig (its list l), as text: a id, b..d prices, e batch flag, f params, g refresh bounds. */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.o3")
@Keep
data class AdZone(
    val a: String = "",
    val b: String = "",
    val c: String = "",
    val d: String = "",
    val e: String = "",
    val f: String = "",
    val g: String = ""
)
