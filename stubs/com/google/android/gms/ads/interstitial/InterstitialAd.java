// Stand-in for com.google.android.gms.ads.interstitial.InterstitialAd (see StandInFullScreenAd).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInFullScreenAd;
import com.google.android.gms.ads.StandInGoogleNetwork;

public abstract class InterstitialAd extends StandInFullScreenAd {
    protected InterstitialAd(String adUnitId) { super(adUnitId); }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        boolean fills = StandInGoogleNetwork.fills(adUnitId);
        StandInGoogleNetwork.post(() -> {
            if (fills) callback.onAdLoaded(new InterstitialAd(adUnitId) {});
            else callback.onAdFailedToLoad(StandInGoogleNetwork.noFill());
        });
    }

    public void show(Activity activity) { showInternal(activity, null); }
}
