package com.prilaren.ad.config;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The remote ad configuration: the key/value pairs handed in (apply), else the app's Firebase Remote
 * Config values, read with a default for each missing or unparsable value.
 */
public class OxRemoteConfig {
    private static final OxRemoteConfig instance = new OxRemoteConfig();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static OxRemoteConfig getInstance() {
        return instance;
    }

    public OxRemoteConfig defaultRemoteConfig() {
        return this;
    }

    public void apply(Map<String, String> remoteValues) {
        values.putAll(remoteValues);
    }

    /** A key nothing applied is read from Firebase Remote Config, where an unset key is "". */
    public String getString(String key, String defaultValue) {
        String value = values.get(key);
        if (value == null) {
            try {
                value = FirebaseRemoteConfig.getInstance().getString(key);
            } catch (IllegalStateException e) {
                // Firebase is not set up in this process.
            }
        }
        return value != null && !value.isEmpty() ? value : defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        try {
            return Double.parseDouble(getString(key, null));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getString(key, null));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
