// Not a Google class: passes the events that a custom event reports for its banner or native ad
// on to the app's AdListener, as the real SDK does.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;

final class StandInAdListenerCallback implements MediationBannerAdCallback, MediationNativeAdCallback {
    private final AdListener listener;

    StandInAdListenerCallback(AdListener listener) { this.listener = listener; }

    public void reportAdClicked() { if (listener != null) listener.onAdClicked(); }
    public void reportAdImpression() { if (listener != null) listener.onAdImpression(); }
    public void onAdOpened() { if (listener != null) listener.onAdOpened(); }
    public void onAdClosed() { if (listener != null) listener.onAdClosed(); }
}
