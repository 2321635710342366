// Stand-in for com.applovin.mediation.ads.MaxAdView: a banner view (a leader on a tablet, as in the
// real SDK) or one of the given format (MREC); loadAd answers through the listener with an ad
// (then displayed) or 'no fill'; a unit with a mediation line (StandInMaxNetwork.mediatedNetworks)
// loads its format through its adapter and shows the view it returns.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.StandInMaxNetwork;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends android.widget.FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;
    private MaxAdViewAdapter adapter;
    public final Map<String, String> extraParameters = new HashMap<>();
    public final Map<String, Object> localExtraParameters = new HashMap<>();

    public MaxAdView(String adUnitId) {
        this(adUnitId, AppLovinSdkUtils.isTablet(AppLovinSdk.applicationContext) ? MaxAdFormat.LEADER : MaxAdFormat.BANNER);
    }

    public MaxAdView(String adUnitId, MaxAdFormat format) {
        super(AppLovinSdk.applicationContext);
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() { return adUnitId; }
    public void setListener(MaxAdListener l) { listener = l; }
    public void setRevenueListener(MaxAdRevenueListener l) { revenueListener = l; }
    public void setPlacement(String p) { placement = p; }
    /**
     * Only stores the pair: no load here reads either map, while the real SDK passes these
     * parameters on with each load.
     */
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public void setLocalExtraParameter(String key, Object value) { localExtraParameters.put(key, value); }
    // The stand-in network never refreshes a banner on its own.
    public void startAutoRefresh() { }
    public void stopAutoRefresh() { }

    public void loadAd() {
        adapter = StandInMaxNetwork.<MaxAdViewAdapter>mediate(adUnitId, (a, p) ->
                a.loadAdViewAd(p, format, StandInMaxNetwork.activity, new MaxAdViewAdapterListener() {
                    public void onAdViewAdLoaded(android.view.View adView) {
                        removeAllViews();
                        addView(adView);
                        // Only the unmediated path below pays revenue, while the real SDK reports
                        // revenue for mediated banners too.
                        MaxAd ad = StandInMaxNetwork.ad(adUnitId, format, placement);
                        if (listener != null) listener.onAdLoaded(ad);
                        if (listener != null) listener.onAdDisplayed(ad);
                    }

                    public void onAdViewAdLoadFailed(MaxAdapterError error) {
                        if (listener != null) listener.onAdLoadFailed(adUnitId, error);
                    }

                    public void onAdViewAdClicked() {
                        if (listener != null) listener.onAdClicked(StandInMaxNetwork.ad(adUnitId, format, placement));
                    }
                }));
        if (adapter != null) return;
        boolean fills = StandInMaxNetwork.fills(adUnitId);
        StandInMaxNetwork.post(() -> {
            if (listener == null) return;
            if (!fills) {
                listener.onAdLoadFailed(adUnitId, MaxError.NO_FILL);
                return;
            }
            MaxAd ad = StandInMaxNetwork.ad(adUnitId, format, placement);
            listener.onAdLoaded(ad);
            listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    public void destroy() {
        listener = null;
        if (adapter != null) adapter.onDestroy();
        adapter = null;
    }
}
