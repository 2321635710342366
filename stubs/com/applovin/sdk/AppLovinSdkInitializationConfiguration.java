// Stand-in for com.applovin.sdk.AppLovinSdkInitializationConfiguration and its builder.
package com.applovin.sdk;

import android.content.Context;
import com.applovin.mediation.MaxSegmentCollection;

public class AppLovinSdkInitializationConfiguration {
    public final String sdkKey;
    public final String mediationProvider;
    public final MaxSegmentCollection segmentCollection;

    private AppLovinSdkInitializationConfiguration(Builder b) {
        sdkKey = b.sdkKey;
        mediationProvider = b.mediationProvider;
        segmentCollection = b.segmentCollection;
    }

    public static Builder builder(String sdkKey, Context context) {
        return new Builder(sdkKey);
    }

    /**
     * Carries only the key, the mediation provider and the segments; the SDK's builder also sets
     * test device ids and ad unit ids.
     */
    public static class Builder {
        private final String sdkKey;
        private String mediationProvider;
        private MaxSegmentCollection segmentCollection;

        Builder(String sdkKey) { this.sdkKey = sdkKey; }
        public Builder setMediationProvider(String p) { mediationProvider = p; return this; }
        public Builder setSegmentCollection(MaxSegmentCollection c) { segmentCollection = c; return this; }
        public AppLovinSdkInitializationConfiguration build() { return new AppLovinSdkInitializationConfiguration(this); }
    }
}
