// Stand-in for SafeDK's touch reporter (com.safedk.android.analytics.brandsafety.DetectTouchUtils):
// SafeDK's brand-safety service is not here, so touches are not reported anywhere.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
    }
}
