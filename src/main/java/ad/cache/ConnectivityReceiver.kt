package ad.cache

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Below API 24: hands each connectivity change to its monitor, which stops once online. */
class ConnectivityReceiver(val monitor: NetworkMonitor) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NetworkMonitor.stopMonitoring(monitor)
    }
}
