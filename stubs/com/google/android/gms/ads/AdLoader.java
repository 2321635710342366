// Stand-in for com.google.android.gms.ads.AdLoader: loadAd answers with a native ad through the
// OnNativeAdLoadedListener (then impression on the AdListener), or 'no fill'.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    private AdLoader(Builder b) {
        adUnitId = b.adUnitId;
        nativeListener = b.nativeListener;
        adListener = b.adListener;
    }

    public void loadAd(AdRequest request) {
        boolean fills = StandInGoogleNetwork.fills(adUnitId);
        StandInGoogleNetwork.post(() -> {
            if (!fills) {
                if (adListener != null) adListener.onAdFailedToLoad(StandInGoogleNetwork.noFill());
                return;
            }
            NativeAd ad = new NativeAd(adUnitId) {};
            if (nativeListener != null) nativeListener.onNativeAdLoaded(ad);
            if (adListener != null) adListener.onAdImpression();
            if (ad.getOnPaidEventListener() != null) ad.getOnPaidEventListener().onPaidEvent(StandInGoogleNetwork.value());
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) { this.adUnitId = adUnitId; }
        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener l) { nativeListener = l; return this; }
        public Builder withAdListener(AdListener l) { adListener = l; return this; }
        public Builder withNativeAdOptions(NativeAdOptions o) { return this; }
        public AdLoader build() { return new AdLoader(this); }
    }
}
