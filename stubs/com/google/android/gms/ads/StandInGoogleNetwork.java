// Not a Google class: the stand-in network behind the Google Mobile Ads stand-ins. A load is
// answered on the main looper with an ad, or with a 'no fill' LoadAdError (code 3) for an ad unit
// id that a run or test puts in noFillAdUnitIds. Each request is recorded in requests.
// Mediation: a run or test maps an ad unit id in customEvents to a custom event {adapter class
// name, parameter}; a load of that unit creates the adapter by class name, initializes it and asks
// it for the ad of the format, as the real SDK does for a custom-event line of its waterfall.
// adSources: other custom-event lines of the waterfall, {ad source name, class name, parameter},
// that each ad's ResponseInfo reports among its adapter responses.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public final class StandInGoogleNetwork {
    public static final Set<String> noFillAdUnitIds = new HashSet<>();
    public static final List<String> requests = new ArrayList<>();
    public static final Map<String, String[]> customEvents = new HashMap<>();
    public static final List<String[]> adSources = new ArrayList<>();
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

    public static LoadAdError loadError(AdError error) {
        return new LoadAdError(error.getCode(), error.getMessage(), error.getDomain());
    }

    public static AdValue value() {
        return AdValue.zza(AdValue.PrecisionType.ESTIMATED, "USD", valueMicros);
    }

    /**
     * For an ad unit with a custom event: creates its adapter by class name, initializes it, and
     * when the adapter reports success hands it and the server parameters ("parameter") to load.
     * Returns false for a unit without one.
     */
    public static boolean loadCustomEvent(Context context, String adUnitId, BiConsumer<Adapter, Bundle> load) {
        String[] customEvent = customEvents.get(adUnitId);
        if (customEvent == null) return false;
        requests.add(adUnitId);
        Adapter adapter;
        try {
            adapter = (Adapter) Class.forName(customEvent[0]).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Custom event adapter " + customEvent[0], e);
        }
        Bundle serverParameters = new Bundle();
        serverParameters.putString("parameter", customEvent[1]);
        post(() -> adapter.initialize(context, () -> load.accept(adapter, serverParameters),
                new ArrayList<>(Collections.singletonList(new MediationConfiguration()))));
        return true;
    }
}
