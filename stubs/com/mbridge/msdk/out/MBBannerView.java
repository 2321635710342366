// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.out;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner: load/loadFromBid answer through BannerAdListener; a filled banner logs its impression once attached. */
public class MBBannerView extends FrameLayout {
    private String placementId = "", unitId = "";
    private BannerAdListener listener;
    private boolean impressionLogged;

    public MBBannerView(Context context) { super(context); }
    /**
     * Empty here, so the banner never refreshes by itself; the Mintegral SDK reloads it at this
     * interval in seconds.
     */
    public void setRefreshTime(int seconds) {}
    public void init(BannerSize size, String placementId, String unitId) { this.placementId = placementId; this.unitId = unitId; }
    public void setBannerAdListener(BannerAdListener listener) { this.listener = listener; }
    public void load() { answer(StandInMintegralNetwork.fills(unitId)); }
    public void loadFromBid(String token) { answer(StandInMintegralNetwork.tokenFills(token, unitId)); }
    public void release() { listener = null; }

    private void answer(boolean fills) {
        MBridgeIds ids = new MBridgeIds(placementId, unitId);
        StandInMintegralNetwork.post(() -> {
            if (listener == null) return;
            if (fills) listener.onLoadSuccessed(ids); else listener.onLoadFailed(ids, StandInMintegralNetwork.NO_FILL);
        });
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!impressionLogged && listener != null) {
            impressionLogged = true;
            listener.onLogImpression(new MBridgeIds(placementId, unitId));
        }
    }
}
