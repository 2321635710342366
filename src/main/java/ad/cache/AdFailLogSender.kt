package ad.cache

import kotlinx.serialization.builtins.ListSerializer
import org.json.JSONArray
import tech.jalvalor.core_sdk.core.ErrorLog
import tech.jalvalor.core_sdk.network.ApiClient

suspend fun AdFailLogSender() {
    try {
        // Snapshot taken so the serialized list stays fixed while the request is in flight.
        val defaultRequestLogs = ErrorReporter.pendingLogs.toList()
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Connection" to "close",
            "requestId" to "sdk_request"
        )

        val response = ApiClient.request(
            fullUrl = "https://sdk-logs.example/logger/v1/saveAdFailLog",
            method = "POST",
            headers = headers,
            body = JSONArray(SdkPreferences.json.encodeToString(ListSerializer(ErrorLog.serializer()), defaultRequestLogs)),
        )

        // The sent logs are removed from the queue only when the response carries data; otherwise the logs are kept
        // for the next call.
        if (response.data != null) {
            defaultRequestLogs.forEach { ErrorReporter.pendingLogs.remove(it) }
        }
    } catch (e: Throwable) {
        // Failures are ignored; the logs stay queued for the next attempt.
    }
}
