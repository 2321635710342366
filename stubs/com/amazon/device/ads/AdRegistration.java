// Stand-in for Amazon Publisher Services (com.amazon.device.ads.AdRegistration): registers the app
// key; the bid service is remote, StandInApsNetwork answers the requests.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;
    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    /**
     * The context is ignored here, while the APS SDK uses it to initialize.
     */
    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey);
        }
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }


    public static void setMRAIDSupportedVersions(String[] versions) {
        StandInApsNetwork.mraidVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        StandInApsNetwork.mraidPolicy = policy;
    }

    /**
     * The flag is only stored, and nothing here logs, unlike the APS SDK.
     */
    public static void enableLogging(boolean enable) {
        StandInApsNetwork.logging = enable;
    }

    public static void enableTesting(boolean enable) {
        StandInApsNetwork.testing = enable;
    }
}
