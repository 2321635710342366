// Stand-in for the AppLovin MAX SDK entry point (com.applovin.sdk.AppLovinSdk): one instance, an
// initialize that answers on the main looper with a configuration, settings and the debugger call.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration();
    // read by reflection in the app (MaxSdkAdapter.disableCoreSdkFlag)
    private final com.applovin.impl.sdk.j coreSdk = new com.applovin.impl.sdk.j();
    private boolean initialized;
    /** The initialization configuration the last initialize call got. */
    public AppLovinSdkInitializationConfiguration lastInitConfiguration;
    /** How many times initialize was called. */
    public int initializeCalls;

    /** The application context of the first getInstance call; ad views are built on it. */
    public static Context applicationContext;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        if (applicationContext == null && context != null) applicationContext = context.getApplicationContext();
        return instance;
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        lastInitConfiguration = config;
        initializeCalls++;
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) listener.onSdkInitialized(configuration);
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public void showMediationDebugger() {
    }
}
