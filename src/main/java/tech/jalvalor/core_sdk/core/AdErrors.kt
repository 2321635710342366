package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import tech.jalvalor.core_sdk.AdsError

/** The SDK's own errors, handed to listeners when no network error applies. */
@Keep
object AdErrors {
    val internalError = AdsError(-1, "Internal Error")
    val noBid = AdsError(-1, "Has no bid")
    val noFill = AdsError(-1, "No Fill")
    val invalidResponse = AdsError(-1, "Invalid Response")
    val invalidAdUnitId = AdsError(-1, "Invalid Ad Unit Id")
    val frequencyCappingReached = AdsError(-1, "Frequency Capping Reached")
}
