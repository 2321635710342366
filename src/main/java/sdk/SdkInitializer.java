package sdk;

import android.app.Activity;

/** Starts the SDKs that the game screen needs when it comes up. */
public class SdkInitializer {
    public static void initialize(Activity activity) {
        // The mediation SDK start (app.sdk.SdkCore.initialize2) joins here once the ads layer
        // compiles.
    }
}
