package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.CopyOnWriteListWrapper
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One ad unit of the SDK config. The letter names are the stored keys. a is the format label
 * (AdFormat.type), b the ad unit id, c its full path, h the SSP names that may serve it, k the
 * refresh interval in seconds, l the frequency-cap placement, q the networks of the unit, au the
 * ad type, bg whether it bids, bh the bid discount.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.g2")
@Keep
data class AdUnitInfo(
    val a: String = "",
    val b: String = "",
    val c: String = "",
    val d: String = "",
    val e: String = "",
    val f: Double = 0.0,
    val g: Double = 0.0,
    val h: CopyOnWriteListWrapper<String> = CopyOnWriteListWrapper<String>(),
    val i: CopyOnWriteListWrapper<Int> = CopyOnWriteListWrapper<Int>(),
    val j: Int = 0,
    val k: Int = 0,
    val l: Int = 0,
    val m: Int = 0,
    val n: String = "",
    val o: Int = 0,
    val p: Int = 0,
    val q: CopyOnWriteListWrapper<AdNetworkConfig> = CopyOnWriteListWrapper<AdNetworkConfig>(),
    val r: Int = 0,
    val s: Int = 0,
    val t: Int = 0,
    val u: Boolean = false,
    val v: Int = 0,
    val w: Boolean = false,
    val x: String = "",
    val z: Int = 0,
    val aa: Int = 0,
    val ab: Int = 0,
    val ac: Int = 0,
    val ad: Int = 0,
    val ae: Int = 0,
    val af: String = "",
    val ag: Int = 0,
    val ah: String = "",
    val ai: Int = 0,
    val aj: String = "",
    val ak: Int = 0,
    val al: CopyOnWriteListWrapper<Int> = CopyOnWriteListWrapper<Int>(),
    val am: CopyOnWriteListWrapper<Double> = CopyOnWriteListWrapper<Double>(),
    val an: String = "",
    val ao: Int = 0,
    val aq: Long = 0L,
    val at: Int = 0,
    val au: Int = 0,
    val av: String = "",
    val aw: Int = 0,
    val ax: Int = 0,
    val ay: Int = 0,
    val az: Int = 0,
    val ba: Double = 0.0,
    val bb: Double = 0.0,
    val bc: Double = 0.0,
    val bd: Double = 0.0,
    val be: Double = 0.0,
    val bf: Double = 0.0,
    val bg: Boolean = false,
    val bh: Double = 0.0,
    val bi: String = "",
    val bj: String = "",
    val bk: String = "",
    val bl: String = "",
    val bm: String = "",
    val bn: String = "",
    val bo: String = "",
    val bp: String = "",
    val bq: String = "",
    val br: String = "",
    val bs: String = "",
    val bt: String = "",
    val bu: String = "",
    val bv: String = "",
    val bw: String = "",
    val bx: String = "",
    val cc: String = "",
    val cd: Boolean = false,
    val ce: Boolean = false,
    val cf: Boolean = false
)
