package com.teltano.sugar;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/** The game's remote config values, read from Firebase Remote Config. */
public class RemoteConfig {
    public static String getString(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }
}
