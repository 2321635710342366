// Stand-in for com.applovin.sdk.AppLovinSdkSettings: keeps what the app sets.
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdkSettings {
    private final Map<String, String> extraParameters = new HashMap<>();
    private boolean muted;

    public void setMuted(boolean muted) { this.muted = muted; }
    public boolean isMuted() { return muted; }
    /**
     * The id is dropped; the SDK's settings keep it for getUserIdentifier.
     */
    public void setUserIdentifier(String id) { }
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public Map<String, String> getExtraParameters() { return extraParameters; }
}
