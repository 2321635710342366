/*
 * Returns a fixed version string whatever adapter is passed. Both report methods have empty bodies
 * and do nothing.
 */
package ads.mediation;

import android.content.Context;

public abstract class SdkInfo {
    public static String getSdkVersion(AdSdkAdapter manager) {
        return "PRILAREN-Game-Android 1.3.5.0";
    }

    public static void reportAdStatus(AdSdkAdapter manager, Context context, int format) {
    }

    public static void reportAdEvent(AdSdkAdapter manager, Context context, String method) {
    }
}
