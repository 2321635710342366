package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One ad unit of the server's ad unit answer (AdApiConfig.b), all text as sent; SdkPreferences
 * turns it into AdUnitInfo; l holds the unit's networks. The keys are "1", "3" ... "70", as the
 * first commit's CoreConfigSerializer reads them ("2", "24", "64" and "67" are not sent).
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.o2")
@Keep
data class AdUnitConfig(
    @SerialName("1") val a: String = "",
    @SerialName("3") val c: String = "",
    @SerialName("4") val d: String = "",
    @SerialName("5") val e: String = "",
    @SerialName("6") val f: String = "",
    @SerialName("7") val g: String = "",
    @SerialName("8") val h: String = "",
    @SerialName("9") val i: String = "",
    @SerialName("10") val j: String = "",
    @SerialName("11") val k: String = "",
    @SerialName("12") val l: List<AdZone> = emptyList(),
    @SerialName("13") val m: String = "",
    @SerialName("14") val n: String = "",
    @SerialName("15") val o: String = "",
    @SerialName("16") val p: String = "",
    @SerialName("17") val q: String = "",
    @SerialName("18") val r: String = "",
    @SerialName("19") val s: String = "",
    @SerialName("20") val t: String = "",
    @SerialName("21") val u: String = "",
    @SerialName("22") val v: String = "",
    @SerialName("23") val w: String = "",
    @SerialName("25") val y: String = "",
    @SerialName("26") val z: String = "",
    @SerialName("27") val aa: String = "",
    @SerialName("28") val ab: String = "",
    @SerialName("29") val ac: String = "",
    @SerialName("30") val ad: String = "",
    @SerialName("31") val ae: String = "",
    @SerialName("32") val af: String = "",
    @SerialName("33") val ag: String = "",
    @SerialName("34") val ah: String = "",
    @SerialName("35") val ai: String = "",
    @SerialName("36") val aj: String = "",
    @SerialName("37") val ak: String = "",
    @SerialName("38") val al: String = "",
    @SerialName("39") val am: String = "",
    @SerialName("40") val an: String = "",
    @SerialName("41") val ao: String = "",
    @SerialName("42") val ap: String = "",
    @SerialName("43") val aq: String = "",
    @SerialName("44") val ar: String = "",
    @SerialName("45") val at: String = "",
    @SerialName("46") val au: String = "",
    @SerialName("47") val av: String = "",
    @SerialName("48") val aw: String = "",
    @SerialName("49") val ax: String = "",
    @SerialName("50") val ay: String = "",
    @SerialName("51") val az: String = "",
    @SerialName("52") val ba: String = "",
    @SerialName("53") val bb: String = "",
    @SerialName("54") val bc: String = "",
    @SerialName("55") val bd: String = "",
    @SerialName("56") val be: String = "",
    @SerialName("57") val bf: String = "",
    @SerialName("58") val bg: String = "",
    @SerialName("59") val bh: String = "",
    @SerialName("60") val bi: String = "",
    @SerialName("61") val bj: String = "",
    @SerialName("62") val bk: String = "",
    @SerialName("63") val bl: String = "",
    @SerialName("65") val bn: String = "",
    @SerialName("66") val bo: String = "",
    @SerialName("68") val bq: String = "",
    @SerialName("69") val br: String = "",
    @SerialName("70") val bs: String = ""
)
