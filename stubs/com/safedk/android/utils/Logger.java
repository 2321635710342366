// Stand-in for SafeDK's com.safedk.android.utils.Logger: logs to logcat.
package com.safedk.android.utils;

public class Logger {
    public static void d(String msg) {
        android.util.Log.d("SafeDK", String.valueOf(msg));
    }
}
