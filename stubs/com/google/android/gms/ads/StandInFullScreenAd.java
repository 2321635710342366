// Not a Google class: the shared body of the InterstitialAd and RewardedAd stand-ins. show reports
// shown and impression, for rewarded the reward, then dismissed. An ad that a custom event loaded
// is shown by its adapter, and the events the adapter reports reach the callbacks.
package com.google.android.gms.ads;

import android.app.Activity;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import java.util.function.Consumer;

public abstract class StandInFullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;
    private boolean shown;
    private final Consumer<Activity> adapterShow;
    private OnUserEarnedRewardListener rewardListener;

    protected StandInFullScreenAd(String adUnitId) {
        this(adUnitId, "com.google.ads.mediation.admob.AdMobAdapter", null);
    }

    protected StandInFullScreenAd(String adUnitId, String adapterClassName, Consumer<Activity> adapterShow) {
        this.adUnitId = adUnitId;
        // Every ad of one unit shares this response id, while the SDK gives each response its own.
        this.responseInfo = new ResponseInfo(adapterClassName, "response-" + adUnitId);
        this.adapterShow = adapterShow;
    }

    public String getAdUnitId() { return adUnitId; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public void setFullScreenContentCallback(FullScreenContentCallback c) { callback = c; }
    public FullScreenContentCallback getFullScreenContentCallback() { return callback; }
    public void setOnPaidEventListener(OnPaidEventListener l) { paidListener = l; }
    public OnPaidEventListener getOnPaidEventListener() { return paidListener; }

    protected void showInternal(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (adapterShow != null) {
            this.rewardListener = rewardListener;
            adapterShow.accept(activity);
            return;
        }
        boolean again = shown;
        shown = true;
        StandInGoogleNetwork.post(() -> {
            if (callback == null) return;
            if (again) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
                return;
            }
            // The whole sequence fires in one post, dismissal included, while the SDK waits for
            // the user to close the ad; the reward is always 1 of type coins, not the amount set
            // for the ad unit.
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

    /** The callback through which a custom event reports the events of this ad. */
    public final class AdapterCallback implements MediationInterstitialAdCallback, MediationRewardedAdCallback {
        public void onAdOpened() { if (callback != null) callback.onAdShowedFullScreenContent(); }
        public void onAdClosed() { if (callback != null) callback.onAdDismissedFullScreenContent(); }
        public void onAdFailedToShow(AdError error) { if (callback != null) callback.onAdFailedToShowFullScreenContent(error); }
        public void reportAdClicked() { if (callback != null) callback.onAdClicked(); }
        public void onUserEarnedReward(RewardItem item) { if (rewardListener != null) rewardListener.onUserEarnedReward(item); }

        public void reportAdImpression() {
            if (callback != null) callback.onAdImpression();
            if (paidListener != null) paidListener.onPaidEvent(StandInGoogleNetwork.value());
        }
    }
}
