// Stand-in for com.google.android.gms.ads.admanager.AdManagerInterstitialAd: load answers on the
// main looper with an ad or 'no fill' (see StandInGoogleNetwork); show as StandInFullScreenAd.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.StandInFullScreenAd;
import com.google.android.gms.ads.StandInGoogleNetwork;

public abstract class AdManagerInterstitialAd extends StandInFullScreenAd {
    protected AdManagerInterstitialAd(String adUnitId) { super(adUnitId); }

    public static void load(Context context, String adUnitId, AdManagerAdRequest request, AdManagerInterstitialAdLoadCallback callback) {
        boolean fills = StandInGoogleNetwork.fills(adUnitId);
        StandInGoogleNetwork.post(() -> {
            if (fills) callback.onAdLoaded(new AdManagerInterstitialAd(adUnitId) {});
            else callback.onAdFailedToLoad(StandInGoogleNetwork.noFill());
        });
    }

    public void show(Activity activity) { showInternal(activity, null); }
}
