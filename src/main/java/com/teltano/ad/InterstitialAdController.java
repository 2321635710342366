/*
 * Lazily creates one interstitial helper and keeps at most one load in flight. showInterstitial
 * creates the helper on first use and shows an ad if one is available; otherwise it logs "Ad not
 * ready" for the placement and starts a load. Closing an ad starts the next load. The loading flag
 * is set in loadAd and cleared by the loaded, load-failed and display-failed callbacks, which
 * stops duplicate reloadAd calls.
 */
package com.teltano.ad;

import android.text.TextUtils;

import app.interstitial.AdEventCallback;
import app.interstitial.InterstitialAdHelper;

class InterstitialAdController extends AdEventCallback {

    private AdManager adManager;
    private InterstitialAdHelper interstitial;
    private boolean loading;

    InterstitialAdController(AdManager adProvider) {
        adManager = adProvider;
    }

    // Logging is disabled.
    private static void d(String log) {
    }

    /**
     * Uses the same hasNetwork() test that showInterstitial applies before showing.
     */
    boolean isReady() {
        return interstitial != null && interstitial.hasNetwork();
    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        // The manager is told about the close first, then the next ad is preloaded.
        adManager.onInterstitialClosed();
        loadAd();
    }

    @Override
    public void onAdDisplayFailed(String unitId, String error) {
        d("onAdDisplayFailed:" + error);
        loading = false;
    }

    @Override
    public void onAdDisplayed() {
        super.onAdDisplayed();
        adManager.onInterstitialDisplayed();
    }

    @Override
    public void onAdLoadFailed(String unitId, String error) {
        d("onAdFailedToLoad:" + error);
        loading = false;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        d("onAdLoaded");
        loading = false;
    }

    /**
     * Does nothing before createInterstitial has succeeded or while an earlier load has not
     * reported back.
     */
    void loadAd() {
        if (interstitial == null) {
            d("interstitial not init yet");
            return;
        }
        if (loading) {
            d("still loading, ignore");
            return;
        }
        loading = true;
        interstitial.reloadAd();
    }

    void showInterstitial(String placement) {
        if (interstitial == null) {
            createInterstitial();
        }
        // createInterstitial may refuse (manager not initialised, loading disabled, no unit id);
        // the failure is then reported for this placement.
        if (interstitial == null) {
            d("Ad not initialized yet");
            adManager.reportAdFailure("interstitial", placement);
            return;
        }
        if (interstitial.hasNetwork()) {
            interstitial.showAd(placement);
        } else {
            // The request is not retried after the load finishes; the caller must ask again.
            interstitial.logAdEvent(placement, "Ad not ready");
            loadAd();
        }
    }

    void createInterstitial() {
        if (!adManager.isInitialized()) {
            d("Prilaren not initialized");
            return;
        }
        if (!SugarAds.isLoadInterstitialAdEnabled()) {
            d("Load interstitial disabled");
            return;
        }
        if (interstitial != null) {
            d("already started");
            return;
        }
        d("startLoadAd");
        String unitId = adManager.getInterstitialUnitId();
        if (TextUtils.isEmpty(unitId)) {
            d("unit id is missing");
            return;
        }
        // The listener is attached before the first loadAd so that the first load's callbacks
        // reach this controller.
        interstitial = InterstitialAdHelper.getInstance(adManager.getActivity(), unitId);
        interstitial.setReloadEnabled(true);
        interstitial.setListener(this);
        loadAd();
    }
}
