/*
 * A single process-wide instance keeps a thread-safe count for each ad unit id. onAdRevenue raises
 * the count, and getRevenueCount reads it, giving 0 for an id never seen.
 */
package app.ads.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the paid impressions per ad unit id.
 */
public class AdUnitTracker {
    private static final AdUnitTracker instance = new AdUnitTracker();
    private final Map<String, Integer> revenueCounts = new ConcurrentHashMap<>();

    public static AdUnitTracker getInstance() {
        return instance;
    }

    public void onAdRevenue(String adUnitId) {
        // A null id is dropped, because ConcurrentHashMap takes no null keys. merge adds 1
        // atomically, so three calls for one id read back 3.
        if (adUnitId != null) revenueCounts.merge(adUnitId, 1, Integer::sum);
    }

    public int getRevenueCount(String adUnitId) {
        return revenueCounts.getOrDefault(adUnitId, 0);
    }
}
