// Stand-in for com.google.android.gms.ads.rewarded.RewardedAd (see StandInFullScreenAd and
// StandInGoogleNetwork for a unit with a custom event).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInFullScreenAd;
import com.google.android.gms.ads.StandInGoogleNetwork;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import java.util.function.Consumer;

public abstract class RewardedAd extends StandInFullScreenAd {
    protected RewardedAd(String adUnitId) { super(adUnitId); }

    protected RewardedAd(String adUnitId, String adapterClassName, Consumer<Activity> adapterShow) {
        super(adUnitId, adapterClassName, adapterShow);
    }

    /**
     * The request goes unread here; the real SDK sends it to Google's ad server, which picks the
     * ad that is returned.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        if (StandInGoogleNetwork.loadCustomEvent(context, adUnitId, (adapter, serverParameters) -> adapter.loadRewardedAd(
                new MediationRewardedAdConfiguration(context, serverParameters),
                new MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>() {
                    public MediationRewardedAdCallback onSuccess(MediationRewardedAd ad) {
                        RewardedAd loaded = new RewardedAd(adUnitId, adapter.getClass().getName(), ad::showAd) {};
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
            if (fills) callback.onAdLoaded(new RewardedAd(adUnitId) {});
            else callback.onAdFailedToLoad(StandInGoogleNetwork.noFill());
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) { showInternal(activity, listener); }
}
