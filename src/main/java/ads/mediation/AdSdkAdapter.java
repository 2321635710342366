/*
 * Declares what an ad SDK adapter offers: muting, user id, initialization with a completion
 * listener, memory-level handling, a debugger screen, consent and version reporting.
 */
package ads.mediation;

import android.app.Activity;
import android.content.Context;

import app.sdk.InitializationListener;

/**
 * Adapter for different ad SDKs.
 */
public interface AdSdkAdapter {
    void setMuted2(Context context, boolean muted);

    void setUserIdentifier2(Context context, String userId);

    // for init
    void initialize2(Context context, InitializationListener callback);

    void handleMemoryLevel(Context context, int level);

    boolean isInitialized();

    void showMediationDebugger2(Activity activity);

    void setHasUserConsent(boolean hasUserConsent, Context context);

    String getSdkVersion();
}
