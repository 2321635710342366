package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One ad unit of the server's ad unit answer (AdApiConfig.b), all text as sent; SdkPreferences
 * turns it into AdUnitInfo. The letters are the keys; l holds the unit's networks. The letters
 * the list skips (b, x, as, bm, bp) are not sent.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.o2")
@Keep
data class AdUnitConfig(
    val a: String = "",
    val c: String = "",
    val d: String = "",
    val e: String = "",
    val f: String = "",
    val g: String = "",
    val h: String = "",
    val i: String = "",
    val j: String = "",
    val k: String = "",
    val l: List<AdZone> = emptyList(),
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
    val y: String = "",
    val z: String = "",
    val aa: String = "",
    val ab: String = "",
    val ac: String = "",
    val ad: String = "",
    val ae: String = "",
    val af: String = "",
    val ag: String = "",
    val ah: String = "",
    val ai: String = "",
    val aj: String = "",
    val ak: String = "",
    val al: String = "",
    val am: String = "",
    val an: String = "",
    val ao: String = "",
    val ap: String = "",
    val aq: String = "",
    val ar: String = "",
    val at: String = "",
    val au: String = "",
    val av: String = "",
    val aw: String = "",
    val ax: String = "",
    val ay: String = "",
    val az: String = "",
    val ba: String = "",
    val bb: String = "",
    val bc: String = "",
    val bd: String = "",
    val be: String = "",
    val bf: String = "",
    val bg: String = "",
    val bh: String = "",
    val bi: String = "",
    val bj: String = "",
    val bk: String = "",
    val bl: String = "",
    val bn: String = "",
    val bo: String = "",
    val bq: String = "",
    val br: String = "",
    val bs: String = ""
)
