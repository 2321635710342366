// Stand-in for com.applovin.mediation.nativeAds.MaxNativeAdLoader: loadAd answers through the
// listener with an ad rendered into the given view, or 'no fill'.
package com.applovin.mediation.nativeAds;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.StandInMaxNetwork;
import java.util.HashMap;
import java.util.Map;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private MaxNativeAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;
    public final Map<String, String> extraParameters = new HashMap<>();

    public MaxNativeAdLoader(String adUnitId) { this.adUnitId = adUnitId; }

    public void setNativeAdListener(MaxNativeAdListener l) { listener = l; }
    public void setRevenueListener(MaxAdRevenueListener l) { revenueListener = l; }
    public void setPlacement(String p) { placement = p; }
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }

    public void loadAd() { loadAd(null); }

    public void loadAd(MaxNativeAdView view) {
        boolean fills = StandInMaxNetwork.fills(adUnitId);
        StandInMaxNetwork.post(() -> {
            if (listener == null) return;
            if (!fills) {
                listener.onNativeAdLoadFailed(adUnitId, MaxError.NO_FILL);
                return;
            }
            MaxAd ad = StandInMaxNetwork.ad(adUnitId, MaxAdFormat.NATIVE, placement);
            if (view != null) view.render(adUnitId);
            listener.onNativeAdLoaded(view, ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    public void destroy(MaxAd ad) {}

    public void destroy() { listener = null; }
}
