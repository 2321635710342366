// Stand-in for com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd: load answers
// on the main looper with an ad or 'no fill' (see StandInGoogleNetwork); show as StandInFullScreenAd.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;
import com.google.android.gms.ads.StandInGoogleNetwork;

public abstract class RewardedInterstitialAd extends StandInFullScreenAd {
    protected RewardedInterstitialAd(String adUnitId) { super(adUnitId); }

    /**
     * The context and request go unread here, while the real SDK sends the request to Google's ad
     * server.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback callback) {
        boolean fills = StandInGoogleNetwork.fills(adUnitId);
        StandInGoogleNetwork.post(() -> {
            if (fills) callback.onAdLoaded(new RewardedInterstitialAd(adUnitId) {});
            else callback.onAdFailedToLoad(StandInGoogleNetwork.noFill());
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) { showInternal(activity, listener); }
}
