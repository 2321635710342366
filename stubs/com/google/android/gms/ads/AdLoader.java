// Stand-in for com.google.android.gms.ads.AdLoader: loadAd answers with a native ad through the
// OnNativeAdLoadedListener, or an AdManagerAdView through the OnAdManagerAdViewLoadedListener when
// one is given (then impression on the AdListener), or 'no fill'. For a unit with a
// custom event, the NativeAd carries the assets of the UnifiedNativeAdMapper its adapter loads and
// names that adapter in its ResponseInfo.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private static int responses;
    private final Context context;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;
    private final com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener adViewListener;
    private final AdSize[] adViewSizes;

    private AdLoader(Builder b) {
        context = b.context;
        adUnitId = b.adUnitId;
        nativeListener = b.nativeListener;
        adListener = b.adListener;
        adViewListener = b.adViewListener;
        adViewSizes = b.adViewSizes;
    }

    /**
     * The request is ignored, so fill depends only on the ad unit id, whereas the SDK sends the
     * request's targeting and extras.
     */
    public void loadAd(AdRequest request) {
        if (StandInGoogleNetwork.loadCustomEvent(context, adUnitId, (adapter, serverParameters) -> adapter.loadNativeAd(
                new MediationNativeAdConfiguration(context, serverParameters),
                new MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>() {
                    public MediationNativeAdCallback onSuccess(UnifiedNativeAdMapper mapper) {
                        // Each response has its own id, as the real SDK's responses do.
                        ResponseInfo responseInfo = new ResponseInfo(adapter.getClass().getName(), "response-" + adUnitId + "-" + (++responses));
                        NativeAd ad = new NativeAd(adUnitId) {
                            public String getHeadline() { return mapper.getHeadline(); }
                            public String getBody() { return mapper.getBody(); }
                            public String getCallToAction() { return mapper.getCallToAction(); }
                            public String getAdvertiser() { return mapper.getAdvertiser(); }
                            public String getPrice() { return mapper.getPrice(); }
                            public String getStore() { return mapper.getStore(); }
                            public Double getStarRating() { return mapper.getStarRating(); }
                            public Bundle getExtras() { return mapper.getExtras(); }
                            public ResponseInfo getResponseInfo() { return responseInfo; }
                            public Image getIcon() {
                                com.google.android.gms.ads.formats.NativeAd.Image icon = mapper.getIcon();
                                return icon == null ? null : new Image() {
                                    public android.graphics.drawable.Drawable getDrawable() { return icon.getDrawable(); }
                                    public android.net.Uri getUri() { return icon.getUri(); }
                                    public double getScale() { return icon.getScale(); }
                                };
                            }
                        };
                        if (nativeListener != null) nativeListener.onNativeAdLoaded(ad);
                        return new StandInAdListenerCallback(adListener);
                    }

                    public void onFailure(AdError error) {
                        if (adListener != null) adListener.onAdFailedToLoad(StandInGoogleNetwork.loadError(error));
                    }
                }))) {
            return;
        }
        boolean fills = StandInGoogleNetwork.fills(adUnitId);
        StandInGoogleNetwork.post(() -> {
            if (!fills) {
                if (adListener != null) adListener.onAdFailedToLoad(StandInGoogleNetwork.noFill());
                return;
            }
            if (adViewListener != null) {
                // A load for both formats is served as the banner, sized as the first size asked for.
                com.google.android.gms.ads.admanager.AdManagerAdView view = new com.google.android.gms.ads.admanager.AdManagerAdView(context);
                view.setAdUnitId(adUnitId);
                view.setAdSize(adViewSizes.length > 0 ? adViewSizes[0] : AdSize.BANNER);
                view.setLoadedResponse();
                adViewListener.onAdManagerAdViewLoaded(view);
                // Impression and the paid event come right after the load, not when the view is on
                // screen as in the SDK.
                if (adListener != null) adListener.onAdImpression();
                view.reportPaidEvent();
                return;
            }
            NativeAd ad = new NativeAd(adUnitId) {};
            if (nativeListener != null) nativeListener.onNativeAdLoaded(ad);
            // Impression follows straight after the load with no view shown, and the paid event
            // carries StandInGoogleNetwork.value(); the SDK reports both only once the ad is
            // rendered.
            if (adListener != null) adListener.onAdImpression();
            if (ad.getOnPaidEventListener() != null) ad.getOnPaidEventListener().onPaidEvent(StandInGoogleNetwork.value());
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;
        private com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener adViewListener;
        private AdSize[] adViewSizes;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }
        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener l) { nativeListener = l; return this; }
        public Builder forAdManagerAdView(com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener l, AdSize... sizes) {
            adViewListener = l;
            adViewSizes = sizes;
            return this;
        }
        public Builder withAdListener(AdListener l) { adListener = l; return this; }
        /**
         * The options are dropped; the SDK applies them to the native ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions o) { return this; }
        public AdLoader build() { return new AdLoader(this); }
    }
}
