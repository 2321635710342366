// Stand-in for com.applovin.sdk.AppLovinPrivacySettings.
package com.applovin.sdk;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;

    /**
     * Takes no Context here; the SDK's consent methods take one.
     */
    public static void setHasUserConsent(boolean consent) { hasUserConsent = consent; }
    public static boolean hasUserConsent() { return hasUserConsent; }
}
