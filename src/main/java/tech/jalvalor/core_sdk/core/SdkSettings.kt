package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable record of thirteen string settings.
 */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.o5")
@Keep
data class SdkSettings(
    @SerialName("a") val apiKey: String,
    @SerialName("b") val endpoint: String,
    @SerialName("c") val region: String,
    @SerialName("d") val clientId: String,
    @SerialName("e") val clientSecret: String,
    @SerialName("f") val userAgent: String,
    @SerialName("g") val locale: String,
    @SerialName("h") val timezone: String,
    @SerialName("i") val deviceId: String,
    @SerialName("j") val sessionToken: String,
    @SerialName("k") val callbackUrl: String,
    @SerialName("l") val version: String,
    @SerialName("m") val buildNumber: String
) {
    // Compact form with the short keys a to m.
    override fun toString(): String =
        "o5(a=" + apiKey + ", b=" + endpoint + ", c=" + region + ", d=" + clientId + ", e=" + clientSecret +
            ", f=" + userAgent + ", g=" + locale + ", h=" + timezone + ", i=" + deviceId + ", j=" + sessionToken +
            ", k=" + callbackUrl + ", l=" + version + ", m=" + buildNumber + ")"
}
