package util;

import android.os.Build;

/** Device facts for the game, and the push token once Firebase has one. */
public class AppEnv {
    private static volatile String pushToken = "";

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static void setPushToken(String token) {
        pushToken = token;
    }

    public static String getPushToken() {
        return pushToken;
    }
}
