package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

/**
 * An in-app bid: its price, the time it expires (ms), the SSP that made it, the payload the SSP
 * loads the ad with, the ad unit, whether it may be cached for a later request, and an extra
 * value of the SSP.
 */
@Keep
data class AdRequestInfo(
    val price: Double = 0.0,
    val expiresAt: Long = 0L,
    val sspName: String = "",
    val payload: Any = "",
    val adUnitId: String = "",
    val cacheable: Boolean = false,
    val extra: String = ""
)
