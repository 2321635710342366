package app.sdk;

import android.os.Bundle;

/**
 * The analytics sink that SdkCore holds: ad events go to logEvent, getStatus is the sink status
 * that KeywordManager compares to the config limit, getAdRevenueEvents the Adjust tokens.
 */
public interface AdapterConfig {
    void logEvent(String name, Bundle params);

    int getStatus();

    AdRevenueEvents getAdRevenueEvents();
}
