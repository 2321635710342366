package ads.mediation;

import android.content.Context;

/**
 * Keeps network-change reloads off while a full-screen ad is on screen: the loader's network
 * listener is removed at show and added back after it closes or fails.
 */
public class AdLifecycleHelper {
    public static void unregisterTracker(BaseAdLoader loader, Context context, String tag) {
        loader.unregisterNetworkListener();
    }

    public static void registerTracker(BaseAdLoader loader, Context context, String tag) {
        loader.registerNetworkListener();
    }

    public static void unregisterReceiver(BaseAdLoader loader, Context context, String tag) {
        unregisterTracker(loader, context, tag);
    }

    public static void registerReceiver(BaseAdLoader loader, Context context, String tag) {
        registerTracker(loader, context, tag);
    }
}
