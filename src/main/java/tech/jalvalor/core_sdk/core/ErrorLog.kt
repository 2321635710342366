package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One error report as the error-log endpoint takes it (ErrorReporter). */
@Serializable
@SerialName("tech.jalvalor.core_sdk.core.i4")
@Keep
data class ErrorLog(
    val errorMsg: String,
    val errorCode: String,
    val adId: String,
    val version: String,
    val type: String,
    val isGetDataPresent: String,
    val userId: String,
    val requestBody: String,
    val requestHeaders: String,
    val requestParams: String,
    val requestEndpoint: String
)
