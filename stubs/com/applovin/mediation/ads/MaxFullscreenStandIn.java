// Not an AppLovin class: the shared body of the MaxInterstitialAd, MaxRewardedAd and MaxAppOpenAd
// stand-ins.
// loadAd answers through the listener (ad or 'no fill'); showAd reports displayed, for rewarded
// the reward, then hidden; a show with no ad reports a display failure; a stuck one reports nothing.
// A unit with a mediation line (StandInMaxNetwork.mediatedNetworks) loads and shows through its
// adapter, whose callbacks reach the listener.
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
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxAppOpenAdapter;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import java.util.HashMap;
import java.util.Map;

abstract class MaxFullscreenStandIn {
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private MaxAdapter adapter;
    private MaxAdapterResponseParameters adapterParameters;
    private final AdapterListener adapterListener = new AdapterListener();
    public final Map<String, String> extraParameters = new HashMap<>();
    public final Map<String, Object> localExtraParameters = new HashMap<>();

    MaxFullscreenStandIn(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() { return adUnitId; }
    public void setListener(MaxAdListener l) { listener = l; }
    public void setRevenueListener(MaxAdRevenueListener l) { revenueListener = l; }
    /**
     * Only stores the pair: no load here reads either map, unlike the real SDK, which passes them
     * on with each load.
     */
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public void setLocalExtraParameter(String key, Object value) { localExtraParameters.put(key, value); }
    public boolean isReady() { return loadedAd != null; }

    public void loadAd() {
        adapter = format == MaxAdFormat.REWARDED
                ? StandInMaxNetwork.<MaxRewardedAdapter>mediate(adUnitId, (a, p) -> {
                    adapterParameters = p;
                    a.loadRewardedAd(p, StandInMaxNetwork.activity, adapterListener);
                })
                : format == MaxAdFormat.APP_OPEN
                ? StandInMaxNetwork.<MaxAppOpenAdapter>mediate(adUnitId, (a, p) -> {
                    adapterParameters = p;
                    a.loadAppOpenAd(p, StandInMaxNetwork.activity, adapterListener);
                })
                : StandInMaxNetwork.<MaxInterstitialAdapter>mediate(adUnitId, (a, p) -> {
                    adapterParameters = p;
                    a.loadInterstitialAd(p, StandInMaxNetwork.activity, adapterListener);
                });
        if (adapter != null) return;
        boolean fills = StandInMaxNetwork.fills(adUnitId);
        StandInMaxNetwork.post(() -> {
            // With no listener set when the answer arrives, no ad is kept and isReady stays false,
            // while the real SDK keeps a loaded ad whether or not a listener is set.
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
        if (adapter != null && ad != null) {
            // The mediated show drops the placement, since the adapter callbacks build ads with a
            // null one, and never pays revenue, whereas the real SDK reports both for mediated
            // ads.
            StandInMaxNetwork.post(() -> {
                if (format == MaxAdFormat.REWARDED) ((MaxRewardedAdapter) adapter).showRewardedAd(adapterParameters, activity, adapterListener);
                else if (format == MaxAdFormat.APP_OPEN) ((MaxAppOpenAdapter) adapter).showAppOpenAd(adapterParameters, activity, adapterListener);
                else ((MaxInterstitialAdapter) adapter).showInterstitialAd(adapterParameters, activity, adapterListener);
            });
            return;
        }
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
        if (adapter != null) adapter.onDestroy();
        adapter = null;
    }

    /** Passes the mediated adapter's callbacks on to the listener, as the real SDK does. */
    private class AdapterListener implements MaxInterstitialAdapterListener, MaxRewardedAdapterListener, MaxAppOpenAdapterListener {
        private MaxAd ad() { return StandInMaxNetwork.ad(adUnitId, format, null); }

        private void loaded() {
            loadedAd = ad();
            if (listener != null) listener.onAdLoaded(loadedAd);
        }

        private void loadFailed(MaxAdapterError error) { if (listener != null) listener.onAdLoadFailed(adUnitId, error); }
        private void displayed() { if (listener != null) listener.onAdDisplayed(ad()); }
        private void displayFailed(MaxAdapterError error) { if (listener != null) listener.onAdDisplayFailed(ad(), error); }
        private void clicked() { if (listener != null) listener.onAdClicked(ad()); }
        private void hidden() { if (listener != null) listener.onAdHidden(ad()); }

        public void onInterstitialAdLoaded() { loaded(); }
        public void onInterstitialAdLoadFailed(MaxAdapterError error) { loadFailed(error); }
        public void onInterstitialAdDisplayed() { displayed(); }
        public void onInterstitialAdDisplayFailed(MaxAdapterError error) { displayFailed(error); }
        public void onInterstitialAdClicked() { clicked(); }
        public void onInterstitialAdHidden() { hidden(); }
        public void onRewardedAdLoaded() { loaded(); }
        public void onRewardedAdLoadFailed(MaxAdapterError error) { loadFailed(error); }
        public void onRewardedAdDisplayed() { displayed(); }
        public void onRewardedAdDisplayFailed(MaxAdapterError error) { displayFailed(error); }
        public void onRewardedAdClicked() { clicked(); }
        public void onRewardedAdHidden() { hidden(); }
        public void onAppOpenAdLoaded() { loaded(); }
        public void onAppOpenAdLoadFailed(MaxAdapterError error) { loadFailed(error); }
        public void onAppOpenAdDisplayed() { displayed(); }
        public void onAppOpenAdDisplayFailed(MaxAdapterError error) { displayFailed(error); }
        public void onAppOpenAdClicked() { clicked(); }
        public void onAppOpenAdHidden() { hidden(); }

        public void onUserRewarded(MaxReward reward) {
            if (listener instanceof MaxRewardedAdListener) ((MaxRewardedAdListener) listener).onUserRewarded(ad(), reward);
        }
    }
}
