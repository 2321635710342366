// Stand-in for the AppLovin MAX SDK entry point (com.applovin.sdk.AppLovinSdk): one instance, an
// initialize that answers on the main looper with a configuration, settings and the debugger call.
package com.applovin.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import com.applovin.mediation.StandInMaxNetwork;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    public static final String VERSION = "13.0.1";
    public static final int VERSION_CODE = 13000199;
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

    /** The application context of the getInstance calls; ad views are built on it. */
    public static Context applicationContext;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        if (context != null && context.getApplicationContext() != applicationContext) {
            applicationContext = context.getApplicationContext();
            StandInMaxNetwork.activity = null;
            if (applicationContext instanceof Application) trackActivities((Application) applicationContext);
        }
        // An activity handed in is the current one until the tracking sees the next resumed one.
        if (context instanceof Activity && StandInMaxNetwork.activity == null) StandInMaxNetwork.activity = (Activity) context;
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

    // The real SDK follows the app's activities; the mediated adapters get the resumed one.
    private static void trackActivities(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) { StandInMaxNetwork.activity = activity; }
            public void onActivityDestroyed(Activity activity) {
                if (StandInMaxNetwork.activity == activity) StandInMaxNetwork.activity = null;
            }
            public void onActivityCreated(Activity activity, Bundle state) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        });
    }
}
