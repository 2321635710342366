/*
 * Static helpers that route analytics events and status queries to the SDK core's adapter
 * configuration.
 */
package ads.mediation;

import android.os.Bundle;

import app.sdk.AdapterConfig;
import app.sdk.SdkCore;

public abstract class AnalyticsHub {

    public static AdapterConfig getSink() {
        return SdkCore.getInstance().getAdapterConfig();
    }

    public static void logEvent(String event, Bundle params) {
        AdapterConfig sink = getSink();
        if (sink != null) sink.logEvent(event, params);
    }

    public static int getSinkStatus() {
        AdapterConfig sink = getSink();
        // Returns -1 when no sink is available, otherwise the sink's own status.
        return sink == null ? -1 : sink.getStatus();
    }
}
