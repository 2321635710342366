// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.out;

import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Not a Mintegral class: the stand-in network behind the Mintegral stand-ins. Loads and bids are
 * answered on the main looper: a unit id in noFillUnitIds gets "no fill", any other a bid at
 * bidPrice (whose token names the unit) or an ad. A run sets initError to fail the SDK init.
 */
public final class StandInMintegralNetwork {
    public static final String NO_FILL = "EXCEPTION_RETURN_EMPTY";
    public static final Set<String> noFillUnitIds = ConcurrentHashMap.newKeySet();
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    public static final AtomicInteger initCalls = new AtomicInteger();
    public static volatile String initError;
    public static volatile String bidPrice = "2.5";
    public static volatile int consent = -1;
    public static volatile boolean doNotTrack, coppa;
    /** Where a campaign's image and icon are served ("<host>/<unit>/image.png"); "" serves none. */
    public static volatile String creativeHost = "";

    private StandInMintegralNetwork() {}

    public static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /** Records the request and tells whether the unit fills. */
    public static boolean fills(String unitId) {
        requests.add(unitId);
        return !noFillUnitIds.contains(unitId);
    }

    public static String token(String unitId) { return "token:" + unitId; }

    /** A bid token fills when this network gave it for the unit that loads it. */
    public static boolean tokenFills(String token, String unitId) {
        return token(unitId).equals(token) && fills(unitId);
    }

    public static Campaign campaign(String unitId) {
        String base = creativeHost.isEmpty() ? null : creativeHost + "/" + unitId;
        return new Campaign("Ad " + unitId, "An ad of the stand-in network", "Install",
                base == null ? "" : base + "/image.png", base == null ? "" : base + "/icon.png");
    }
}
