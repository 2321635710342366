/*
 * Each typed read goes through the shared INSTANCE to the OxRemoteConfig singleton, so a value
 * that is absent or will not parse gives back the caller's default.
 */
package com.prilaren.ad.config;

/**
 * Typed reads of the remote ad configuration (OxRemoteConfig).
 */
public class OxAdConfig {
    public static final OxAdConfig INSTANCE = new OxAdConfig();

    public double getDouble(String key, double defaultValue) {
        return OxRemoteConfig.getInstance().getDouble(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return OxRemoteConfig.getInstance().getInt(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return OxRemoteConfig.getInstance().getString(key, defaultValue);
    }
}
