// Not an AppLovin class: the shared body of the MaxInterstitialAd and MaxRewardedAd stand-ins.
// loadAd answers through the listener (ad or 'no fill'); showAd reports displayed, for rewarded
// the reward, then hidden; a show with no ad reports a display failure; a stuck one reports nothing.
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.StandInMaxNetwork;
import java.util.HashMap;
import java.util.Map;

abstract class MaxFullscreenStandIn {
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    public final Map<String, String> extraParameters = new HashMap<>();
    public final Map<String, Object> localExtraParameters = new HashMap<>();

    MaxFullscreenStandIn(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() { return adUnitId; }
    public void setListener(MaxAdListener l) { listener = l; }
    public void setRevenueListener(MaxAdRevenueListener l) { revenueListener = l; }
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public void setLocalExtraParameter(String key, Object value) { localExtraParameters.put(key, value); }
    public boolean isReady() { return loadedAd != null; }

    public void loadAd() {
        boolean fills = StandInMaxNetwork.fills(adUnitId);
        StandInMaxNetwork.post(() -> {
            if (listener == null) return;
            if (fills) {
                loadedAd = StandInMaxNetwork.ad(adUnitId, format, null);
                listener.onAdLoaded(loadedAd);
            } else {
                listener.onAdLoadFailed(adUnitId, MaxError.NO_FILL);
            }
        });
    }

    public void showAd(String placement, Activity activity) {
        MaxAd ad = loadedAd;
        loadedAd = null;
        StandInMaxNetwork.post(() -> {
            if (listener == null || StandInMaxNetwork.stuckAdUnitIds.contains(adUnitId)) return;
            if (ad == null) {
                listener.onAdDisplayFailed(StandInMaxNetwork.ad(adUnitId, format, placement), MaxError.NO_FILL);
                return;
            }
            MaxAd shown = StandInMaxNetwork.ad(adUnitId, format, placement);
            listener.onAdDisplayed(shown);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(shown, new MaxReward() {
                    public String getLabel() { return "coins"; }
                    public int getAmount() { return 1; }
                });
            }
            listener.onAdHidden(shown);
        });
    }

    public void destroy() {
        listener = null;
        loadedAd = null;
    }
}
