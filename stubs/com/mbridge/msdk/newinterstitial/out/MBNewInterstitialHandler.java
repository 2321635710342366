// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.StandInMintegralNetwork;

/** Waterfall interstitial: load() answers success or "no fill"; show() reports shown, then closed. */
public class MBNewInterstitialHandler {
    protected final MBridgeIds ids;
    protected NewInterstitialListener listener;
    protected boolean ready;

    public MBNewInterstitialHandler(Context context, String placementId, String unitId) { ids = new MBridgeIds(placementId, unitId); }
    public void setInterstitialVideoListener(NewInterstitialListener listener) { this.listener = listener; }
    /**
     * Empty here, so the mute setting is ignored; the Mintegral SDK applies it to the ad's video.
     */
    public void playVideoMute(int mute) {}
    public void load() { answer(StandInMintegralNetwork.fills(ids.getUnitId())); }
    public boolean isReady() { return ready; }
    public void show() { play(); }
    public void clearVideoCache() {}

    protected void answer(boolean fills) {
        StandInMintegralNetwork.post(() -> {
            ready = fills;
            if (listener == null) return;
            if (fills) { listener.onLoadCampaignSuccess(ids); listener.onResourceLoadSuccess(ids); }
            else listener.onResourceLoadFail(ids, StandInMintegralNetwork.NO_FILL);
        });
    }

    protected void play() {
        NewInterstitialListener l = listener;
        if (l == null) return;
        if (!ready) { l.onShowFail(ids, "not ready"); return; }
        ready = false;
        l.onAdShow(ids);
        l.onAdClose(ids, new RewardInfo(false));
    }
}
