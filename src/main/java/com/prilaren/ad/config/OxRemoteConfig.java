package com.prilaren.ad.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The remote ad configuration: the key/value pairs that the app's remote-config fetch hands in
 * (apply), read with a default for each missing or unparsable value.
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

    public String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        try {
            return Double.parseDouble(values.get(key));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(values.get(key));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
