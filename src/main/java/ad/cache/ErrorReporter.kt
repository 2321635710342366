/*
 * Queues error reports in a shared pending set and starts a background send. reportError returns
 * at once when AdCache.config.w is false. Otherwise it puts device, memory and country details in
 * front of the request body and adds an ErrorLog, unless the failing endpoint is the log endpoint
 * itself. It then launches AdFailLogSender on the IO dispatcher in the process lifecycle scope, so
 * sending happens off the caller's thread. initialize creates a NetworkMonitor that is given a
 * PrefetchLauncher.
 */
package ad.cache

import android.content.Context
import android.os.Build
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.core_sdk.core.ErrorLog

class ErrorReporter {

    companion object {

        /**
         * Because it is a set, a log equal by equals to one already pending is not added twice.
         * Copy-on-write lets the sender iterate over the set while reporters keep adding to it.
         */
        val pendingLogs = CopyOnWriteArraySet<ErrorLog>()

        fun initialize(context: Context) {
            NetworkMonitor(
                context,
                PrefetchLauncher(context, 1)
            )
        }

        fun reportError(
            errorMessage: String,
            type: String,
            errorCode: String = "",
            requestBody: String = "",
            requestHeaders: String = "",
            requestParams: String = "",
            requestEndpoint: String = ""
        ) {
            if (!AdCache.config.w) return

            // Device and runtime details are sent along with the request body
            val body = try {
                "&apiLevel=" + Build.VERSION.SDK_INT +
                        "&osVersion=" + Build.VERSION.RELEASE +
                        "&manufacturer=" + Build.MANUFACTURER +
                        "&brand=" + Build.BRAND +
                        "&model=" + Build.MODEL +
                        "&device=" + Build.DEVICE +
                        "&hardware=" + Build.HARDWARE +
                        "&product=" + Build.PRODUCT +
                        "&memoryMax=" + Runtime.getRuntime().maxMemory() +
                        "&memoryTotal=" + Runtime.getRuntime().totalMemory() +
                        "&memoryFree=" + Runtime.getRuntime().freeMemory() +
                        "&availableProcessors=" + Runtime.getRuntime().availableProcessors() +
                        "&threadCountActive=" + Thread.activeCount() +
                        "&country=" + AdCache.countryCodeRef.get() +
                        "&requestBody=" + requestBody
            } catch (_: Throwable) {
                // If reading any device or runtime detail throws, the report carries only the raw
                // request body.
                requestBody
            }

            try {
                val reportAdFailEndPoint = "https://logs.example/logger/v1/saveAdFailLog"

                // Failures of the log endpoint itself are not queued again
                if (requestEndpoint != reportAdFailEndPoint) {
                    val filterType = listOf(
                        "UncaughtExceptionHandler_EXCEPTION",
                        "FIREBASE_SETUP_ISSUE",
                        "FIREBASE_VERSION_NOT_EXIST",
                        "SSP_NOT_ADDED_DUE_TO_VERSION_MISMATCH",
                        "RESPONSE_DECRYPT_ERROR"
                    )

                    // Caps the message at 60000 characters so a long stack trace does not make the
                    // log too large.
                    val currentError = errorMessage.take(60000)
                    val packageName = AdCache.packageName.get().ifEmpty { "unknown" }
                    val sdkVersion = (if (type in filterType) "" else "0.") + "1.2.4"
                    // Sent as the text "true" when config.q is nonzero and "false" otherwise.
                    val adExistsForRequest = (AdCache.config.q != 0L).toString()
                    val userIdHash = AdStats.userData.channel
                    pendingLogs.add(
                        ErrorLog(
                            currentError,
                            errorCode,
                            packageName,
                            sdkVersion,
                            type,
                            adExistsForRequest,
                            userIdHash,
                            body,
                            requestHeaders,
                            requestParams,
                            requestEndpoint
                        )
                    )
                }

                // Skips the launch when nothing is pending, for example when the only report was a
                // dropped failure of the log endpoint.
                if (pendingLogs.isEmpty()) return
            } catch (_: Throwable) {
            }

            // Also reached after an exception in the queueing block, because the empty catch
            // swallows it and falls through to the launch.
            ProcessLifecycleOwner.get()
                .lifecycleScope.launch(Dispatchers.IO) {
                    AdFailLogSender()
                }
        }
    }
}
