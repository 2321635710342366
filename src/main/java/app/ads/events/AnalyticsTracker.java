package app.ads.events;

import android.content.Context;
import android.os.Bundle;

import app.sdk.SdkCore;

import com.adsdk.oxdiscoveryplugin.OxDiscoveryPlugin;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The analytics front the ad code reports to: events go through the discovery plug-in on to the
 * sinks (AnalyticsSink); user properties go to Firebase Analytics.
 */
public class AnalyticsTracker {
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void recordEvent(String name, Bundle params) {
        Context context = SdkCore.getInstance().getContext();
        if (context == null) return;
        OxDiscoveryPlugin.INSTANCE.trackEvent(context, name, params == null ? new Bundle() : params);
    }

    public void logEvent(String name, Bundle params) {
        recordEvent(name, params);
    }

    public void trackEvent(String name, Bundle params) {
        recordEvent(name, params);
    }

    /** Each impression's revenue also goes to Firebase Analytics as its standard ad_impression. */
    public void onImpressionRevenue(Bundle params) {
        Context context = SdkCore.getInstance().getContext();
        if (context != null) FirebaseAnalytics.getInstance(context).logEvent("ad_impression", params);
    }

    public void setUserProperty(String key, String value) {
        Context context = SdkCore.getInstance().getContext();
        if (context != null) FirebaseAnalytics.getInstance(context).setUserProperty(key, value);
    }
}
