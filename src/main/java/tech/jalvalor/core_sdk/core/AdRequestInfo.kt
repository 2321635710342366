package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

/**
 * An in-app bid: its price, the time it expires (ms), the SSP that made it, the payload the SSP
 * loads the ad with, the SDK's ad unit it was made for, whether it may be cached for a later
 * request, and the SSP's own placement that the bid's ad loads from.
 */
@Keep
data class AdRequestInfo(
    val price: Double = 0.0,
    val expiresAt: Long = 0L,
    val sspName: String = "",
    val payload: Any = "",
    val adUnitId: String = "",
    val cacheable: Boolean = false,
    val placementId: String = ""
)
