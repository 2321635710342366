package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/** The in-house server-config request (ServerConfigFetcher): the app, its country, the SDK version and each in-house ad's counts. */
@Serializable
@Keep
data class InHouseRequest(
    val packageName: String,
    val countryCode: String,
    val sdkVersion: String,
    val adUnitList: List<NetworkInfo>
)
