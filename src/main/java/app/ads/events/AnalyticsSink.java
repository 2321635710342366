package app.ads.events;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans ad events and revenue out to the analytics plug-ins that registered a Receiver.
 */
public class AnalyticsSink {
    public interface Receiver {
        void logEvent(String name, Bundle params);
    }

    private static final AnalyticsSink instance = new AnalyticsSink();
    private final List<Receiver> receivers = new CopyOnWriteArrayList<>();

    public static AnalyticsSink getInstance() {
        return instance;
    }

    public void register(Receiver receiver) {
        receivers.add(receiver);
    }

    public void logEvent(String name, Bundle params) {
        for (Receiver receiver : receivers) {
            receiver.logEvent(name, params);
        }
    }

    public void logAdValueRevenue(Bundle params) {
        logEvent("ad_value_revenue", params);
    }

    public void logMaxAdRevenue(Bundle params) {
        logEvent("max_ad_revenue", params);
    }
}
