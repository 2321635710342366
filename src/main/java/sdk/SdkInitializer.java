package sdk;

import android.app.Activity;

/** Starts the SDKs that the game screen needs when it comes up. */
public class SdkInitializer {
    public static void initialize(Activity activity) {
        // Not the mediation SDK: com.teltano.ad.AdManager starts it (SdkCore.initialize2) once
        // consent is answered. This runs in SugarActivity.onCreate before AdManager exists and
        // before consent can answer, so a start here would come ahead of consent.
    }
}
