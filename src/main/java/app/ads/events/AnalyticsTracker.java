package app.ads.events;

import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The analytics front the ad code reports to: events and impression revenue go on to the
 * plug-ins (AnalyticsSink); user properties are kept here.
 */
public class AnalyticsTracker {
    private static final AnalyticsTracker instance = new AnalyticsTracker();
    private final Map<String, String> userProperties = new ConcurrentHashMap<>();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void recordEvent(String name, Bundle params) {
        AnalyticsSink.getInstance().logEvent(name, params);
    }

    public void logEvent(String name, Bundle params) {
        recordEvent(name, params);
    }

    public void trackEvent(String name, Bundle params) {
        recordEvent(name, params);
    }

    public void onImpressionRevenue(Bundle params) {
        recordEvent("ad_impression_revenue", params);
    }

    public void setUserProperty(String key, String value) {
        userProperties.put(key, value);
    }

    public String getUserProperty(String key) {
        return userProperties.get(key);
    }
}
