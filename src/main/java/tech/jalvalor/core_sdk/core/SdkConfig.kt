package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import ad.cache.CopyOnWriteListWrapper
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SDK config built from the server's answer (SdkPreferences.fetchAndSaveApiData). The letter
 * names are the stored keys; b holds the ad units, d the SSP names to initialize, g whether
 * bidding is on.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.g3")
@Keep
data class SdkConfig(
    val a: Boolean = false,
    val b: CopyOnWriteListWrapper<AdUnitInfo> = CopyOnWriteListWrapper<AdUnitInfo>(),
    val c: Long = 0L,
    val d: CopyOnWriteListWrapper<String> = CopyOnWriteListWrapper<String>(),
    val e: Long = 0L,
    val f: Boolean = false,
    val g: Boolean = false,
    val h: Double = 0.0,
    val i: Int = 0,
    val j: String = "",
    val k: Int = 0,
    val l: Int = 0,
    val m: Boolean = false,
    val n: Int = 0,
    val o: Boolean = false,
    val p: String = "",
    val q: Long = 0L,
    val r: String = "",
    val s: String = "",
    val t: Int = 0,
    val u: Double = 0.0,
    val w: Boolean = false,
    val x: String = "",
    val y: Int = 0,
    val z: Boolean = false,
    val aa: Boolean = false,
    val ab: Boolean = false,
    val ac: CopyOnWriteListWrapper<String> = CopyOnWriteListWrapper<String>(),
    val ad: Int = 0,
    val ae: Int = 0,
    val af: Int = 0,
    val ag: Int = 0,
    val ah: Int = 0,
    val ai: Int = 0,
    val aj: CopyOnWriteListWrapper<String> = CopyOnWriteListWrapper<String>(),
    val ak: CopyOnWriteListWrapper<String> = CopyOnWriteListWrapper<String>(),
    val al: Int = 0,
    val am: Int = 0,
    val an: CopyOnWriteListWrapper<String> = CopyOnWriteListWrapper<String>(),
    val ao: Int = 5
)
