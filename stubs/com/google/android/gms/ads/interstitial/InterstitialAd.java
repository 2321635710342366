// Stand-in for com.google.android.gms.ads.interstitial.InterstitialAd (see StandInFullScreenAd and
// StandInGoogleNetwork for a unit with a custom event).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInFullScreenAd;
import com.google.android.gms.ads.StandInGoogleNetwork;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import java.util.function.Consumer;

public abstract class InterstitialAd extends StandInFullScreenAd {
    protected InterstitialAd(String adUnitId) { super(adUnitId); }

    protected InterstitialAd(String adUnitId, String adapterClassName, Consumer<Activity> adapterShow) {
        super(adUnitId, adapterClassName, adapterShow);
    }

    /**
     * The request goes unread here; the real SDK sends it to Google's ad server, which picks the
     * ad that is returned.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        if (StandInGoogleNetwork.loadCustomEvent(context, adUnitId, (adapter, serverParameters) -> adapter.loadInterstitialAd(
                new MediationInterstitialAdConfiguration(context, serverParameters),
                new MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>() {
                    public MediationInterstitialAdCallback onSuccess(MediationInterstitialAd ad) {
                        InterstitialAd loaded = new InterstitialAd(adUnitId, adapter.getClass().getName(), ad::showAd) {};
                        callback.onAdLoaded(loaded);
                        return loaded.new AdapterCallback();
                    }

                    public void onFailure(AdError error) {
                        callback.onAdFailedToLoad(StandInGoogleNetwork.loadError(error));
                    }
                }))) {
            return;
        }
        boolean fills = StandInGoogleNetwork.fills(adUnitId);
        StandInGoogleNetwork.post(() -> {
            if (fills) callback.onAdLoaded(new InterstitialAd(adUnitId) {});
            else callback.onAdFailedToLoad(StandInGoogleNetwork.noFill());
        });
    }

    public void show(Activity activity) { showInternal(activity, null); }
}
