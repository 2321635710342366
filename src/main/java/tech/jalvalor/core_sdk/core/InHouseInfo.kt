package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One in-house ad of the server config (SdkPreferences.saveInHouseApi). The letter names are the
 * stored keys; b is the ad unit prefix it serves, g and h the repeat bounds, i and j the time
 * window (ms) it runs in, k its price, o its weight in the random pick.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.h4")
@Keep
data class InHouseInfo(
    val a: String = "",
    val b: String = "",
    val c: String = "",
    val d: String = "",
    val e: String = "",
    val f: String = "",
    val g: Int = 0,
    val h: Int = 0,
    val i: Long = 0L,
    val j: Long = 0L,
    val k: Double = 0.0,
    val l: String = "",
    val m: String = "",
    val n: String = "",
    val o: Int = 0
)
