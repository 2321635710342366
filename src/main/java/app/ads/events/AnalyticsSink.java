package app.ads.events;

import android.content.Context;
import android.os.Bundle;

import app.sdk.SdkCore;

import com.adsdk.oxadjustplugin.OxAdjustPlugin;
import com.adsdk.oxdiscoveryplugin.ConstantsKt;
import com.adsdk.oxdiscoveryplugin.OxDiscoveryPlugin;
import com.adsdk.oxtaplugin.OxTAPlugin;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Hands impression revenue to the discovery plug-in, and each value event to the sinks whose event
 * list (com.adsdk.oxdiscoveryplugin Constants) holds it: Firebase Analytics, ThinkingData (OxTAPlugin)
 * and Adjust (OxAdjustPlugin).
 */
public class AnalyticsSink {
    private static final AnalyticsSink instance = new AnalyticsSink();

    public static AnalyticsSink getInstance() {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Context context = SdkCore.getInstance().getContext();
        if (context != null && ConstantsKt.getFirebaseEvents().contains(name)) {
            FirebaseAnalytics.getInstance(context).logEvent(name, params);
        }
        if (ConstantsKt.getTAEvents().contains(name)) {
            OxTAPlugin.INSTANCE.trackEvent(context, name, params);
        }
        if (ConstantsKt.getAdjustEvents().contains(name)) {
            OxAdjustPlugin.INSTANCE.trackEvent(name, params);
        }
    }

    public void logAdValueRevenue(Bundle params) {
        OxDiscoveryPlugin.INSTANCE.logAdmobImpressionRevenue(SdkCore.getInstance().getContext(), params);
    }

    public void logMaxAdRevenue(Bundle params) {
        OxDiscoveryPlugin.INSTANCE.logMaxImpressionRevenue(SdkCore.getInstance().getContext(), params);
    }
}
