package common

import tech.jalvalor.cracklertbsdk.AdError

/** Load errors of the RTB ads (codes are this build's own). */
object AdErrors {
    val noBid = AdError(204, "No Bid")
    val invalidResponse = AdError(500, "Invalid Bid Response")
    val invalidAdUnitId = AdError(400, "Missing Ad Unit Id")
}
