/*
 * Watches system connectivity broadcasts and reports to a listener only the connected or
 * disconnected state, skipping repeats. register creates one receiver and registers it with the
 * given context.
 */
package ads.mediation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.config.DeviceInfo;

public class ConnectivityMonitor {

    public NetworkReceiver receiver;
    public final Context context;

    public ConnectivityMonitor(Context context) {
        this.context = context;
    }

    public void register(ConnectivityListener listener) {
        this.receiver = new NetworkReceiver(listener);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, intentFilter);
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);
    }

    public static class NetworkReceiver extends BroadcastReceiver {

        public boolean disconnected = false;
        public boolean initialized = true;
        public ConnectivityListener listener;

        public NetworkReceiver(ConnectivityListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // If the broadcast lacks the no-connectivity extra, the state is read from DeviceInfo
            // instead.
            boolean noConnection = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, !DeviceInfo.isNetworkConnected(context));

            // The first broadcast always reaches the listener; after that, a broadcast whose state
            // equals the last one is dropped.
            if (initialized) {
                disconnected = noConnection;
                initialized = false;
            } else if (disconnected == noConnection) return;

            disconnected = noConnection;
            listener.onConnectivityChanged(!noConnection);
        }
    }
}
