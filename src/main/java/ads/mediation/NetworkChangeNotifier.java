/*
 * Lazily created singleton that passes connectivity changes on to registered listeners. Each
 * registerNetworkChangeListener call starts its own ConnectivityMonitor, whose callback hands
 * every availability value to each listener in the list.
 */
package ads.mediation;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkChangeNotifier {
    public static NetworkChangeNotifier instance;
    /**
     * A copy-on-write list lets listeners be added or removed during notification without a
     * ConcurrentModificationException; a listener added twice receives each change twice.
     */
    public List<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized NetworkChangeNotifier getInstance() {
        if (instance == null) {
            instance = new NetworkChangeNotifier();
        }
        return instance;
    }

    private void notifyListeners(boolean isNetworkAvailable) {
        for (NetworkChangeListener listener : listeners) {
            listener.onNetworkChanged(isNetworkAvailable);
        }
    }

    public void registerNetworkChangeListener(Context context) {
        AdLog.dTagged("ConnectivityManager", "ConnectivityEngine registerNetworkChangeListener");
        new ConnectivityMonitor(context).register(isNetworkAvailable -> notifyListeners(isNetworkAvailable));
    }

    public void addListener(NetworkChangeListener input) {
        listeners.add(input);
    }

    public void removeListener(NetworkChangeListener input) {
        listeners.remove(input);
    }
}
