/*
 * Static logging helpers that write to the Android log under one fixed tag, and each does nothing
 * unless the public enabled flag is true. Every message gets a mediation label from prefix(),
 * which reads the current network type from SdkCore. The tagged variants put the caller's tag in
 * square brackets ahead of that label.
 */
package ads.mediation;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import app.sdk.SdkCore;

public abstract class AdLog {
    /**
     * Off by default, and public and non-final, so any code can switch every helper on or off at
     * runtime.
     */
    public static boolean enabled = false;

    public static String prefix() {
        // An empty prefix is returned before SdkCore is initialized, when it has no context, or
        // for any network type other than 0 or 1.
        if(!SdkCore.getInstance().isInitialized()) return "";

        Context current = SdkCore.getInstance().getContext();
        if (current == null) {
            return "";
        }

        int networkType = SdkCore.getInstance().getNetworkType(current);
        if (networkType == 0) {
            return "[Mediation: MAX], ";
        }

        if (networkType == 1) {
            return "[Mediation: AdMob], ";
        }

        return "";
    }


    private static final String TAG = "OxAdSdk";

    /**
     * prefix() is computed only after the enabled check, so disabled logging never queries
     * SdkCore, while enabled logging queries it on every call.
     */
    public static void d2(@NonNull String msg) {
        if (enabled) {
            msg = prefix() + msg;
            Log.d(TAG, msg);
        }
    }

    public static void e2(@NonNull String msg) {
        if (enabled) {
            msg = prefix() + msg;
            Log.e(TAG, msg);
        }
    }

    public static void dTagged(@NonNull String tag, @NonNull String msg) {
        if (enabled) {
            msg = prefix() + msg;
            // With network type 0, dTagged("Load", "ok") logs "[Load] [Mediation: MAX], ok".
            Log.d(TAG,"[" + tag + "] " +  msg);
        }
    }

    public static void eTagged(@NonNull String tag, @NonNull String msg) {
        if (enabled) {
            msg = prefix() + msg;
            Log.e(TAG,"[" + tag + "] " + msg);
        }
    }

    public static void i2(@NonNull String msg) {
        if (enabled) {
            msg = prefix() + msg;
            Log.i(TAG, msg);
        }
    }

    public static void w(@NonNull String msg) {
        if (enabled) {
            msg = prefix() + msg;
            Log.w(TAG, msg);
        }
    }

    public static void wTagged(@NonNull String tag, @NonNull String msg) {
        if (enabled) {
            msg = prefix() + msg;
            Log.w(TAG,"[" + tag + "] " + msg);
        }
    }

    public static void iTagged(@NonNull String tag, @NonNull String msg) {
        if (enabled) {
            msg = prefix() + msg;
            Log.i(TAG,"[" + tag + "] " + msg);
        }
    }

}
