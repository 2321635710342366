// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.out;

import android.view.View;
import android.view.ViewGroup;

/** Splash (app open): preLoad/preLoadByToken answer success or "no fill"; show adds a plain view, reports shown, then dismiss. */
public class MBSplashHandler {
    private final MBridgeIds ids;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private boolean ready;

    public MBSplashHandler(String placementId, String unitId) { ids = new MBridgeIds(placementId, unitId); }
    /**
     * canSkip and countDownSeconds are ignored here; the Mintegral SDK uses them for the skip
     * button and the countdown.
     */
    public MBSplashHandler(String placementId, String unitId, boolean canSkip, int countDownSeconds) { this(placementId, unitId); }
    public void setSplashLoadListener(MBSplashLoadListener l) { loadListener = l; }
    public void setSplashShowListener(MBSplashShowListener l) { showListener = l; }
    public void preLoad() { answer(StandInMintegralNetwork.fills(ids.getUnitId())); }
    public void preLoadByToken(String token) { answer(StandInMintegralNetwork.tokenFills(token, ids.getUnitId())); }
    public boolean isReady() { return ready; }
    public boolean isReady(String token) { return ready; }
    public void show(ViewGroup group, String token) { show(group); }

    public void show(ViewGroup group) {
        MBSplashShowListener l = showListener;
        if (!ready) { if (l != null) l.onShowFailed(ids, "not ready"); return; }
        ready = false;
        View view = new View(group.getContext());
        view.setBackgroundColor(0xFF2E7D32);
        group.addView(view);
        if (l == null) return;
        l.onShowSuccessed(ids);
        // Dismissed on the next main-looper pass, with no countdown and no onAdTick calls.
        StandInMintegralNetwork.post(() -> { group.removeView(view); l.onDismiss(ids, 2); });
    }

    public void onDestroy() { loadListener = null; showListener = null; ready = false; }

    private void answer(boolean fills) {
        StandInMintegralNetwork.post(() -> {
            ready = fills;
            if (loadListener == null) return;
            if (fills) loadListener.onLoadSuccessed(ids, 1); else loadListener.onLoadFailed(ids, StandInMintegralNetwork.NO_FILL, 1);
        });
    }
}
