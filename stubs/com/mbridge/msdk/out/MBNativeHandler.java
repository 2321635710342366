// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.out;

import android.content.Context;
import android.view.View;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Waterfall native: load() answers one Campaign or "no fill"; registerView logs the impression. */
public class MBNativeHandler {
    protected final String unitId;
    protected NativeListener.NativeAdListener listener;

    public static Map<String, Object> getNativeProperties(String placementId, String unitId) {
        Map<String, Object> map = new HashMap<>();
        map.put("placement_id", placementId);
        map.put("unit_id", unitId);
        return map;
    }

    public MBNativeHandler(Map<String, Object> properties, Context context) { unitId = String.valueOf(properties.get("unit_id")); }
    public void setAdListener(NativeListener.NativeAdListener listener) { this.listener = listener; }
    public void load() { answer(StandInMintegralNetwork.fills(unitId)); }
    public void release() { listener = null; }
    /**
     * Here registering only logs one impression and wires no clicks to the view, unlike the
     * Mintegral SDK, which reports clicks on it.
     */
    public void registerView(View view, Campaign campaign) { if (listener != null) listener.onLoggingImpression(1); }
    public void registerView(View view, List<View> views, Campaign campaign) { registerView(view, campaign); }

    protected void answer(boolean fills) {
        StandInMintegralNetwork.post(() -> {
            if (listener == null) return;
            if (fills) listener.onAdLoaded(Collections.singletonList(StandInMintegralNetwork.campaign(unitId)), 2);
            else listener.onAdLoadError(StandInMintegralNetwork.NO_FILL);
        });
    }
}
