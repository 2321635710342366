/*
 * Reports whether the active network claims internet capability, and treats any failure during the
 * lookup as connected.
 */
package ad.cache

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {
    @JvmStatic
    fun isInternetAvailable(context: Context): Boolean {
        return try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // If there is no active network, or it has no capabilities, the result is false.
            val network = connectivityManager.activeNetwork ?: return false

            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (th: Throwable) {
            // A SecurityException goes unreported. Any other throwable is sent to ErrorReporter
            // with its stack trace and a type tag.
            if (th is SecurityException) {
                // NO ACTION
            } else {
                val stackTrace = th.stackTraceToString()
                ErrorReporter.reportError(
                    errorMessage = stackTrace,
                    type = "IS_INTERNET_AVAILABLE_EXCEPTION",
                )
            }
            // Both catch paths return true, so a failed lookup never reports offline.
            true
        }
    }
}
