package tech.jalvalor.cracklertbsdk.core.data.network.model.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The RTB server's answer to a bid request: the winning markup, its price and the trackers. */
@Serializable
data class BidResponse(
    val adm: String? = null,
    val price: Double? = null,
    val cur: String? = null,
    val expiryTime: Int? = null,
    val logEnabled: Int? = null,
    val demandPartner: String? = null,
    val impressionTracker: String? = null,
    val clickTracker: String? = null,
    val viewabilityUrl: String? = null,
    val firstQuarterTracker: String? = null,
    val secondQuarterTracker: String? = null,
    val thirdQuarterTracker: String? = null,
    val fourthQuarterTracker: String? = null,
    val rewardedUrl: String? = null,
    val customParams: JsonObject? = null,
    val creativeWidth: Int? = null,
    val creativeHeight: Int? = null,
)
