// Not an AppLovin class: the stand-in network behind the MAX stand-ins. A load is answered on the
// main looper with an ad, or with 'no fill' for an ad unit id that a run or test puts in
// noFillAdUnitIds. Each request is recorded in requests (loads may come from worker threads). A
// full-screen show of an id in stuckAdUnitIds reports nothing, as an ad stuck on a black screen.
// Mediation: a run or test maps an ad unit id in mediatedNetworks to a network line {adapter class
// name, the network's placement id, then "key=value" custom parameters}; a load of that unit
// creates the adapter by class name, initializes its class once (with the top activity, as the
// real SDK does) and asks it for the ad of the format; the show goes to the same adapter.
package com.applovin.mediation;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class StandInMaxNetwork {
    public static final Set<String> noFillAdUnitIds = ConcurrentHashMap.newKeySet();
    public static final Set<String> stuckAdUnitIds = ConcurrentHashMap.newKeySet();
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    public static double revenue = 0.001;
    public static final Map<String, String[]> mediatedNetworks = new ConcurrentHashMap<>();
    /** The server parameters handed to every mediated adapter (such as "is_muted"). */
    public static final Bundle serverParameters = new Bundle();
    /** The resumed activity (AppLovinSdk tracks it); mediated calls run with it. */
    public static volatile Activity activity;
    private static final Set<String> initializedAdapters = ConcurrentHashMap.newKeySet();

    private StandInMaxNetwork() {}

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Records the request and tells whether the id fills. */
    public static boolean fills(String adUnitId) {
        requests.add(adUnitId);
        return !noFillAdUnitIds.contains(adUnitId);
    }

    public static MaxAd ad(String adUnitId, MaxAdFormat format, String placement) {
        return new MaxAd() {
            public MaxAdFormat getFormat() { return format; }
            public AppLovinSdkUtils.Size getSize() { return format.getSize(); }
            public String getAdUnitId() { return adUnitId; }
            public String getNetworkName() { return "StandIn"; }
            public String getNetworkPlacement() { return adUnitId; }
            public String getCreativeId() { return "creative-" + adUnitId; }
            public String getPlacement() { return placement; }
            public double getRevenue() { return revenue; }
            public MaxAdWaterfallInfo getWaterfall() { return MaxAdWaterfallInfo.SINGLE; }
        };
    }

    /**
     * For a unit in mediatedNetworks: creates its adapter by class name, initializes the adapter
     * class once, then hands the adapter and its parameters to load. Null for a unit without one.
     */
    @SuppressWarnings("unchecked")
    public static <T extends MaxAdapter> T mediate(String adUnitId, BiConsumer<T, MaxAdapterResponseParameters> load) {
        String[] line = mediatedNetworks.get(adUnitId);
        if (line == null) return null;
        requests.add(adUnitId);
        T adapter;
        try {
            adapter = (T) Class.forName(line[0]).getConstructor(AppLovinSdk.class).newInstance(AppLovinSdk.getInstance(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mediation adapter " + line[0], e);
        }
        Parameters parameters = new Parameters(line);
        post(() -> {
            if (initializedAdapters.contains(line[0])) {
                load.accept(adapter, parameters);
                return;
            }
            adapter.initialize(parameters, activity, (status, message) -> {
                if (status == MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS) initializedAdapters.add(line[0]);
                load.accept(adapter, parameters);
            });
        });
        return adapter;
    }

    /** What a network line hands its adapter: privacy state, server and custom parameters, placement. */
    public static final class Parameters implements MaxAdapterInitializationParameters, MaxAdapterResponseParameters {
        private final String[] line;

        Parameters(String[] line) { this.line = line; }

        public Boolean hasUserConsent() { return AppLovinPrivacySettings.hasUserConsent(); }
        public Boolean isDoNotSell() { return null; }
        public String getConsentString() { return null; }
        public Bundle getServerParameters() { return serverParameters; }
        public String getThirdPartyAdPlacementId() { return line[1]; }

        public Bundle getCustomParameters() {
            Bundle custom = new Bundle();
            for (int i = 2; i < line.length; i++) {
                String[] pair = line[i].split("=", 2);
                custom.putString(pair[0], pair.length > 1 ? pair[1] : "");
            }
            return custom;
        }
    }
}
