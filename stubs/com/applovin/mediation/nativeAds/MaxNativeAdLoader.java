// Stand-in for com.applovin.mediation.nativeAds.MaxNativeAdLoader: loadAd answers through the
// listener with an ad rendered into the given view, or 'no fill'. A unit with a mediation line
// (StandInMaxNetwork.mediatedNetworks) loads through its adapter: the native ad it returns is
// rendered into the view, which is then handed to the ad's prepareForInteraction, as MAX does.
package com.applovin.mediation.nativeAds;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.StandInMaxNetwork;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import java.util.HashMap;
import java.util.Map;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private MaxNativeAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;
    private MaxNativeAdAdapter adapter;
    private MaxAd loadedAd;
    public final Map<String, String> extraParameters = new HashMap<>();

    /**
     * Takes no Context, unlike the SDK's loader constructor.
     */
    public MaxNativeAdLoader(String adUnitId) { this.adUnitId = adUnitId; }

    public void setNativeAdListener(MaxNativeAdListener l) { listener = l; }
    public void setRevenueListener(MaxAdRevenueListener l) { revenueListener = l; }
    public void setPlacement(String p) { placement = p; }
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }

    public void loadAd() { loadAd(null); }

    public void loadAd(MaxNativeAdView view) {
        adapter = StandInMaxNetwork.<MaxNativeAdAdapter>mediate(adUnitId, (a, p) ->
                a.loadNativeAd(p, StandInMaxNetwork.activity, new MaxNativeAdAdapterListener() {
                    public void onNativeAdLoaded(MaxNativeAd nativeAd, Bundle extraInfo) {
                        if (view != null) {
                            view.render(nativeAd);
                            nativeAd.prepareForInteraction(view.clickableViews(), view);
                        }
                        loaded(view);
                    }

                    public void onNativeAdLoadFailed(MaxAdapterError error) {
                        if (listener != null) listener.onNativeAdLoadFailed(adUnitId, error);
                    }

                    public void onNativeAdClicked() {
                        if (listener != null) listener.onNativeAdClicked(StandInMaxNetwork.ad(adUnitId, MaxAdFormat.NATIVE, placement));
                    }
                }));
        if (adapter != null) return;
        boolean fills = StandInMaxNetwork.fills(adUnitId);
        StandInMaxNetwork.post(() -> {
            if (listener == null) return;
            if (!fills) {
                listener.onNativeAdLoadFailed(adUnitId, MaxError.NO_FILL);
                return;
            }
            if (view != null) {
                // An unmediated fill always renders the same ad: a title built from the unit id,
                // fixed body and button text, and a blue icon.
                view.render(new MaxNativeAd(new MaxNativeAd.Builder()
                        .setTitle("Ad " + adUnitId)
                        .setBody("Stand-in native ad")
                        .setCallToAction("Open")
                        .setIcon(new MaxNativeAd.MaxNativeAdImage(new ColorDrawable(Color.BLUE)))));
            }
            loaded(view);
        });
    }

    private void loaded(MaxNativeAdView view) {
        loadedAd = StandInMaxNetwork.ad(adUnitId, MaxAdFormat.NATIVE, placement);
        if (listener != null) listener.onNativeAdLoaded(view, loadedAd);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(loadedAd);
    }

    /** Destroys an ad this loader loaded; a mediated one is released through its adapter. */
    public void destroy(MaxAd ad) {
        // Only a mediated ad that is this loader's last one is released; any other ad passes
        // through untouched, while the SDK destroys any ad its loader made.
        if (ad != null && ad == loadedAd && adapter != null) {
            adapter.onDestroy();
            adapter = null;
        }
    }

    /**
     * Only drops the listener, so later posted results are silently skipped; the SDK's destroy
     * also releases the loader itself.
     */
    public void destroy() { listener = null; }
}
