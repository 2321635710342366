// Stand-in for com.google.android.gms.ads.BaseAdView: loadAd answers through the AdListener with
// loaded then impression, or a 'no fill' error; a unit with a custom event shows the view its
// adapter loads (see StandInGoogleNetwork).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener paidListener;
    private ResponseInfo responseInfo;
    private boolean paused;

    protected BaseAdView(Context context) { super(context); }

    public void setAdUnitId(String id) { adUnitId = id; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdSize(AdSize size) { adSize = size; }
    public AdSize getAdSize() { return adSize; }
    public void setAdListener(AdListener l) { adListener = l; }
    public AdListener getAdListener() { return adListener; }
    public void setOnPaidEventListener(OnPaidEventListener l) { paidListener = l; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public void pause() { paused = true; }
    public void resume() { paused = false; }
    public boolean isPaused() { return paused; }
    /**
     * Only drops the listener; the SDK's destroy also tears down the loaded ad.
     */
    public void destroy() { adListener = null; }

    /** Not a Google method: the response of a view that an AdLoader served. */
    public void setLoadedResponse() { responseInfo = new ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter", "response-" + adUnitId); }

    /** Not a Google method: the paid event of a view that an AdLoader served. */
    public void reportPaidEvent() { if (paidListener != null) paidListener.onPaidEvent(StandInGoogleNetwork.value()); }

    /**
     * There is no check that the ad unit id and size are set, where the SDK throws
     * IllegalStateException, and the request is ignored.
     */
    public void loadAd(AdRequest request) {
        String id = adUnitId;
        if (StandInGoogleNetwork.loadCustomEvent(getContext(), id, (adapter, serverParameters) -> adapter.loadBannerAd(
                new MediationBannerAdConfiguration(getContext(), serverParameters, adSize),
                new MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>() {
                    public MediationBannerAdCallback onSuccess(MediationBannerAd ad) {
                        removeAllViews();
                        addView(ad.getView());
                        responseInfo = new ResponseInfo(adapter.getClass().getName(), "response-" + id);
                        if (adListener != null) adListener.onAdLoaded();
                        return new StandInAdListenerCallback(adListener);
                    }

                    public void onFailure(AdError error) {
                        if (adListener != null) adListener.onAdFailedToLoad(StandInGoogleNetwork.loadError(error));
                    }
                }))) {
            return;
        }
        boolean fills = StandInGoogleNetwork.fills(id);
        StandInGoogleNetwork.post(() -> {
            if (adListener == null) return;
            if (!fills) {
                adListener.onAdFailedToLoad(StandInGoogleNetwork.noFill());
                return;
            }
            responseInfo = new ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter", "response-" + id);
            adListener.onAdLoaded();
            // Impression and the paid event follow the load at once, not when the view is shown.
            adListener.onAdImpression();
            if (paidListener != null) paidListener.onPaidEvent(StandInGoogleNetwork.value());
        });
    }
}
