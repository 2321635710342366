// Stand-in for SafeDK's ad-click check (com.safedk.android.analytics.brandsafety.BrandSafetyUtils):
// SafeDK's brand-safety service is not here, so the intent passes unchanged.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;

public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String sdkPackage) {
    }
}
