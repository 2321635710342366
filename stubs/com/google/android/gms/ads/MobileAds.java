// Stand-in for com.google.android.gms.ads.MobileAds: initialize answers on the main looper with
// the MobileAds adapter READY; getInitializationStatus gives that state once it is done.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.Collections;
import java.util.Map;

public class MobileAds {
    private static boolean initialized;
    private static boolean appMuted;
    /** How many times initialize was called. */
    public static int initializeCalls;

    public interface OnAdInspectorClosedListener {
        void onAdInspectorClosed(AdError error);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initializeCalls++;
        StandInGoogleNetwork.post(() -> {
            initialized = true;
            if (listener != null) listener.onInitializationComplete(getInitializationStatus());
        });
    }

    public static InitializationStatus getInitializationStatus() {
        AdapterStatus.State state = initialized ? AdapterStatus.State.READY : AdapterStatus.State.NOT_READY;
        AdapterStatus status = new AdapterStatus() {
            public State getInitializationState() { return state; }
            public String getDescription() { return "stand-in"; }
            public int getLatency() { return 0; }
        };
        // Holds a single adapter entry; the SDK lists each mediation adapter it found.
        Map<String, AdapterStatus> map = Collections.singletonMap("com.google.android.gms.ads.MobileAds", status);
        return () -> map;
    }

    public static void initialize(Context context) { initialize(context, null); }

    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    private static float appVolume = 1f;

    public static RequestConfiguration getRequestConfiguration() { return requestConfiguration; }
    public static void setRequestConfiguration(RequestConfiguration configuration) { requestConfiguration = configuration; }
    public static void setAppVolume(float volume) { appVolume = volume; }
    /**
     * Does nothing; the SDK links the WebView to its ads.
     */
    public static void registerWebView(android.webkit.WebView webView) {}

    public static void setAppMuted(boolean muted) { appMuted = muted; }

    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        // Closes at once with no error and no inspector shown, whereas the SDK opens its inspector
        // first.
        if (listener != null) listener.onAdInspectorClosed(null);
    }

    /** The version this stand-in reports; a test may set a later one. */
    public static VersionInfo version = new VersionInfo(23, 0, 0);

    public static VersionInfo getVersion() { return version; }
}
