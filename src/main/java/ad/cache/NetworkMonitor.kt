/*
 * Runs a callback once the device has internet, either right away at construction or after
 * registering for connectivity changes. On API 24 and above it registers a NetworkCallback; below
 * that it registers a CONNECTIVITY_ACTION broadcast receiver. stopMonitoring is the shared exit:
 * when internet is available, it unregisters whichever listener matches the API level and then
 * invokes onAvailable. Constructing the object starts everything, so no separate call is needed.
 */
package ad.cache

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

class NetworkMonitor(val context: Context, val onAvailable: () -> Any?) {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Both listeners are built eagerly and given this monitor, but only the one that matches the
     * API level is registered.
     */
    val networkCallback = NetworkAvailableCallback(this)
    val connectivityReceiver = ConnectivityReceiver(this)

    /**
     * Declared after the fields, so connectivityManager and both listeners exist before
     * startMonitoring uses them; moving this block above them would register null listeners.
     */
    init {
        if (NetworkUtils.isInternetAvailable(context)) {
            onAvailable()
        } else {
            startMonitoring()
        }
    }

    fun startMonitoring() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val request = NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                connectivityManager.registerNetworkCallback(request,networkCallback)
            } else {
                context.registerReceiver(
                    connectivityReceiver,
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
                )
            }
        } catch (th: Throwable) {
            ErrorReporter.reportError(th.stackTraceToString(), "startMonitoring_EXCEPTION")
        }
    }

    companion object {
        @JvmStatic
        fun stopMonitoring(networkMonitor: NetworkMonitor) {
            // Without internet this does nothing, so the listener stays registered.
            if (NetworkUtils.isInternetAvailable(networkMonitor.context)) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        networkMonitor.connectivityManager.unregisterNetworkCallback(networkMonitor.networkCallback)
                    } else {
                        networkMonitor.context.unregisterReceiver(networkMonitor.connectivityReceiver)
                    }
                } catch (th: Throwable) {
                    ErrorReporter.reportError(th.stackTraceToString(), "stopMonitoring_EXCEPTION")
                }

                // Runs even when unregistering threw, because the catch only reports the error.
                networkMonitor.onAvailable()
            }
        }
    }
}
