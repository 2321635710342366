package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's ad unit answer (decrypted): b the ad units, the other letters the SDK settings as
 * text. The keys are "0" to "31", as the first commit's RemoteSettingsSerializer reads them.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.o1")
@Keep
data class AdApiConfig(
    @SerialName("0") val a: String = "",
    @SerialName("1") val b: List<AdUnitConfig> = emptyList(),
    @SerialName("2") val c: String = "",
    @SerialName("3") val d: String = "",
    @SerialName("4") val e: String = "",
    @SerialName("5") val f: String = "",
    @SerialName("6") val g: String = "",
    @SerialName("7") val h: String = "",
    @SerialName("8") val i: String = "",
    @SerialName("9") val j: String = "",
    @SerialName("10") val k: String = "",
    @SerialName("11") val l: String = "",
    @SerialName("12") val m: String = "",
    @SerialName("13") val n: String = "",
    @SerialName("14") val o: String = "",
    @SerialName("15") val p: String = "",
    @SerialName("16") val q: String = "",
    @SerialName("17") val r: String = "",
    @SerialName("18") val s: String = "",
    @SerialName("19") val t: String = "",
    @SerialName("20") val u: String = "",
    @SerialName("21") val v: String = "",
    @SerialName("22") val w: String = "",
    @SerialName("23") val x: String = "",
    @SerialName("24") val y: String = "",
    @SerialName("25") val z: String = "",
    @SerialName("26") val aa: String = "",
    @SerialName("27") val ab: String = "",
    @SerialName("28") val ac: String = "",
    @SerialName("29") val ad: String = "",
    @SerialName("30") val ae: String = "",
    @SerialName("31") val af: String = ""
)
