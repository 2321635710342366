// Stand-in for com.applovin.mediation.ads.MaxAdView: a banner view; loadAd answers through the
// listener with an ad (then displayed) or 'no fill'.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.StandInMaxNetwork;
import com.applovin.sdk.AppLovinSdk;
import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends android.widget.FrameLayout {
    private final String adUnitId;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;
    private boolean autoRefresh = true;
    public final Map<String, String> extraParameters = new HashMap<>();
    public final Map<String, Object> localExtraParameters = new HashMap<>();

    public MaxAdView(String adUnitId) {
        super(AppLovinSdk.applicationContext);
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() { return adUnitId; }
    public void setListener(MaxAdListener l) { listener = l; }
    public void setRevenueListener(MaxAdRevenueListener l) { revenueListener = l; }
    public void setPlacement(String p) { placement = p; }
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public void setLocalExtraParameter(String key, Object value) { localExtraParameters.put(key, value); }
    public void startAutoRefresh() { autoRefresh = true; }
    public void stopAutoRefresh() { autoRefresh = false; }
    public boolean isAutoRefreshOn() { return autoRefresh; }

    public void loadAd() {
        boolean fills = StandInMaxNetwork.fills(adUnitId);
        StandInMaxNetwork.post(() -> {
            if (listener == null) return;
            if (!fills) {
                listener.onAdLoadFailed(adUnitId, MaxError.NO_FILL);
                return;
            }
            MaxAd ad = StandInMaxNetwork.ad(adUnitId, MaxAdFormat.BANNER, placement);
            listener.onAdLoaded(ad);
            listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    public void destroy() { listener = null; }
}
