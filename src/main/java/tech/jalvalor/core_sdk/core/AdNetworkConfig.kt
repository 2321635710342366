package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One network of an ad unit: its id, target CPM, refresh time threshold (s), minimum CPM
 * difference (%), batch loading, request parameters and refresh bounds (s).
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.g1")
@Keep
data class AdNetworkConfig(
    @SerialName("a") val id: String = "",
    @SerialName("b") val targetCpm: Double = 0.0,
    @SerialName("c") val refreshTimeThresholdInSeconds: Double = 0.0,
    @SerialName("d") val minCpmDifferencePercentage: Double = 0.0,
    @SerialName("e") val isBatchLoading: Boolean = false,
    @SerialName("f") val adRequestParams: String = "",
    @SerialName("g") val minRefreshInSeconds: Int = 0,
    @SerialName("h") val maxRefreshInSeconds: Int = 0
)
