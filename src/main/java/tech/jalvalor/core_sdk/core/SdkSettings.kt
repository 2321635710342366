package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Serializable record of thirteen string settings.
 */
@Serializable
@Keep
data class SdkSettings(
    val apiKey: String,
    val endpoint: String,
    val region: String,
    val clientId: String,
    val clientSecret: String,
    val userAgent: String,
    val locale: String,
    val timezone: String,
    val deviceId: String,
    val sessionToken: String,
    val callbackUrl: String,
    val version: String,
    val buildNumber: String
) {
    // Compact form with the short keys a to m.
    override fun toString(): String =
        "o5(a=" + apiKey + ", b=" + endpoint + ", c=" + region + ", d=" + clientId + ", e=" + clientSecret +
            ", f=" + userAgent + ", g=" + locale + ", h=" + timezone + ", i=" + deviceId + ", j=" + sessionToken +
            ", k=" + callbackUrl + ", l=" + version + ", m=" + buildNumber + ")"
}
