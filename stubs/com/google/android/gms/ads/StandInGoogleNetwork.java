// Not a Google class: the stand-in network behind the Google Mobile Ads stand-ins. A load is
// answered on the main looper with an ad, or with a 'no fill' LoadAdError (code 3) for an ad unit
// id that a run or test puts in noFillAdUnitIds. Each request is recorded in requests.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StandInGoogleNetwork {
    public static final Set<String> noFillAdUnitIds = new HashSet<>();
    public static final List<String> requests = new ArrayList<>();
    public static long valueMicros = 1000;

    private StandInGoogleNetwork() {}

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean fills(String adUnitId) {
        requests.add(adUnitId);
        return !noFillAdUnitIds.contains(adUnitId);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
    }

    public static AdValue value() {
        return AdValue.zza(AdValue.PrecisionType.ESTIMATED, "USD", valueMicros);
    }
}
