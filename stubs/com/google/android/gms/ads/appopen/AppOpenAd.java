// Stand-in for com.google.android.gms.ads.appopen.AppOpenAd: load answers on the main looper with
// an ad or 'no fill' (see StandInGoogleNetwork); show as StandInFullScreenAd.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInFullScreenAd;
import com.google.android.gms.ads.StandInGoogleNetwork;

public abstract class AppOpenAd extends StandInFullScreenAd {
    protected AppOpenAd(String adUnitId) { super(adUnitId); }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {}

    /**
     * The context and request go unread here, while the real SDK sends the request to Google's ad
     * server.
     */
    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        boolean fills = StandInGoogleNetwork.fills(adUnitId);
        StandInGoogleNetwork.post(() -> {
            if (fills) callback.onAdLoaded(new AppOpenAd(adUnitId) {});
            else callback.onAdFailedToLoad(StandInGoogleNetwork.noFill());
        });
    }

    public void show(Activity activity) { showInternal(activity, null); }
}
