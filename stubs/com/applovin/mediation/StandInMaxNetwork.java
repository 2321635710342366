// Not an AppLovin class: the stand-in network behind the MAX stand-ins. A load is answered on the
// main looper with an ad, or with 'no fill' for an ad unit id that a run or test puts in
// noFillAdUnitIds. Each request is recorded in requests (loads may come from worker threads). A
// full-screen show of an id in stuckAdUnitIds reports nothing, as an ad stuck on a black screen.
package com.applovin.mediation;

import android.os.Handler;
import android.os.Looper;
import com.applovin.sdk.AppLovinSdkUtils;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInMaxNetwork {
    public static final Set<String> noFillAdUnitIds = ConcurrentHashMap.newKeySet();
    public static final Set<String> stuckAdUnitIds = ConcurrentHashMap.newKeySet();
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    public static double revenue = 0.001;

    private StandInMaxNetwork() {}

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Records the request and tells whether the id fills. */
    public static boolean fills(String adUnitId) {
        requests.add(adUnitId);
        return !noFillAdUnitIds.contains(adUnitId);
    }

    public static MaxAd ad(String adUnitId, MaxAdFormat format, String placement) {
        return new MaxAd() {
            public MaxAdFormat getFormat() { return format; }
            public AppLovinSdkUtils.Size getSize() { return format.getSize(); }
            public String getAdUnitId() { return adUnitId; }
            public String getNetworkName() { return "StandIn"; }
            public String getNetworkPlacement() { return adUnitId; }
            public String getCreativeId() { return "creative-" + adUnitId; }
            public String getPlacement() { return placement; }
            public double getRevenue() { return revenue; }
            public MaxAdWaterfallInfo getWaterfall() { return MaxAdWaterfallInfo.SINGLE; }
        };
    }
}
