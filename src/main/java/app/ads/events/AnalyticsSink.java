package app.ads.events;

import android.os.Bundle;

import app.sdk.SdkCore;

import com.adsdk.oxadjustplugin.OxAdjustPlugin;
import com.adsdk.oxdiscoveryplugin.ConstantsKt;
import com.adsdk.oxdiscoveryplugin.OxDiscoveryPlugin;
import com.adsdk.oxtaplugin.OxTAPlugin;

/**
 * Hands impression revenue to the discovery plug-in, and each value event to the plug-ins whose
 * event list (com.adsdk.oxdiscoveryplugin Constants) holds it: ThinkingData (OxTAPlugin) and Adjust
 * (OxAdjustPlugin). Firebase Analytics gets every tracked event once, through the app's sink
 * (SdkCore's AdapterConfig, which AdEventReporter.logEvent reaches through AnalyticsHub).
 */
public class AnalyticsSink {
    private static final AnalyticsSink instance = new AnalyticsSink();

    public static AnalyticsSink getInstance() {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        if (ConstantsKt.getTAEvents().contains(name)) {
            OxTAPlugin.INSTANCE.trackEvent(SdkCore.getInstance().getContext(), name, params);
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
