// Stand-in for Unity Ads' SCAR thread helper (unity-ads is not served): runs work on the main
// thread.
package com.unity3d.scar.adapter.common;

import android.os.Handler;
import android.os.Looper;

public final class l_2 {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void a(Runnable runnable) {
        MAIN.post(runnable);
    }
}
