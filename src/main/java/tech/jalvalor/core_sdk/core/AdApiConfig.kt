package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The server's ad unit answer (decrypted): b the ad units, the other letters the SDK settings as text. */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.o1")
@Keep
data class AdApiConfig(
    val a: String = "",
    val b: List<AdUnitConfig> = emptyList(),
    val c: String = "",
    val d: String = "",
    val e: String = "",
    val f: String = "",
    val g: String = "",
    val h: String = "",
    val i: String = "",
    val j: String = "",
    val k: String = "",
    val l: String = "",
    val m: String = "",
    val n: String = "",
    val o: String = "",
    val p: String = "",
    val q: String = "",
    val r: String = "",
    val s: String = "",
    val t: String = "",
    val u: String = "",
    val v: String = "",
    val w: String = "",
    val x: String = "",
    val y: String = "",
    val z: String = "",
    val aa: String = "",
    val ab: String = "",
    val ac: String = "",
    val ad: String = "",
    val ae: String = "",
    val af: String = ""
)
