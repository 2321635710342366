// Stand-in for the Adjust SDK (com.adjust.sdk.Adjust): the attribution service is remote, so
// StandInAdjustServer records what is tracked and answers the adid and attribution a run sets.
package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;

public class Adjust {
    private Adjust() {}

    public static void trackEvent(AdjustEvent event) {
        StandInAdjustServer.events.add(event);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        StandInAdjustServer.adRevenues.add(adRevenue);
    }

    public static void getAdid(OnAdidReadListener listener) {
        final String adid = StandInAdjustServer.adid;
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdidRead(adid));
    }

    public static void getAttribution(OnAttributionReadListener listener) {
        final AdjustAttribution attribution = StandInAdjustServer.attribution;
        new Handler(Looper.getMainLooper()).post(() -> listener.onAttributionRead(attribution));
    }
}
