// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.out;

import android.content.Context;

/** Waterfall rewarded video: load() answers success or "no fill"; show() plays at once: shown, complete, closed with the reward. */
public class MBRewardVideoHandler {
    protected final MBridgeIds ids;
    protected RewardVideoListener listener;
    protected boolean ready;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) { ids = new MBridgeIds(placementId, unitId); }
    public void setRewardVideoListener(RewardVideoListener listener) { this.listener = listener; }
    public void load() { answer(StandInMintegralNetwork.fills(ids.getUnitId())); }
    public boolean isReady() { return ready; }
    public void show() { play(); }
    public void playVideoMute(int mute) {}
    public void clearVideoCache() {}

    protected void answer(boolean fills) {
        StandInMintegralNetwork.post(() -> {
            ready = fills;
            if (listener == null) return;
            if (fills) { listener.onLoadSuccess(ids); listener.onVideoLoadSuccess(ids); }
            else listener.onVideoLoadFail(ids, StandInMintegralNetwork.NO_FILL);
        });
    }

    protected void play() {
        RewardVideoListener l = listener;
        if (l == null) return;
        if (!ready) { l.onShowFail(ids, "not ready"); return; }
        ready = false;
        l.onAdShow(ids);
        l.onVideoComplete(ids);
        l.onAdClose(ids, new RewardInfo(true));
    }
}
