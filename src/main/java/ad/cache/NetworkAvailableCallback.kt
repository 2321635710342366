package ad.cache

import android.net.ConnectivityManager
import android.net.Network

/**
 * When a network becomes available, calls NetworkMonitor.stopMonitoring with the monitor this
 * callback was built with.
 */
class NetworkAvailableCallback(val monitor: NetworkMonitor) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        NetworkMonitor.stopMonitoring(monitor)
    }
}
