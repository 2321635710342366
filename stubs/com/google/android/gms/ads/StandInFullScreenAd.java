// Not a Google class: the shared body of the InterstitialAd and RewardedAd stand-ins. show reports
// shown and impression, for rewarded the reward, then dismissed.
package com.google.android.gms.ads;

import android.app.Activity;
import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class StandInFullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;
    private boolean shown;

    protected StandInFullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.responseInfo = new ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter", "response-" + adUnitId);
    }

    public String getAdUnitId() { return adUnitId; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public void setFullScreenContentCallback(FullScreenContentCallback c) { callback = c; }
    public FullScreenContentCallback getFullScreenContentCallback() { return callback; }
    public void setOnPaidEventListener(OnPaidEventListener l) { paidListener = l; }

    protected void showInternal(Activity activity, OnUserEarnedRewardListener rewardListener) {
        boolean again = shown;
        shown = true;
        StandInGoogleNetwork.post(() -> {
            if (callback == null) return;
            if (again) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            if (paidListener != null) paidListener.onPaidEvent(StandInGoogleNetwork.value());
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(new RewardItem() {
                    public int getAmount() { return 1; }
                    public String getType() { return "coins"; }
                });
            }
            callback.onAdDismissedFullScreenContent();
        });
    }
}
