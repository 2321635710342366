// Stand-in for com.google.android.gms.ads.nativead.NativeAd: the assets a stand-in load fills.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import java.util.Collections;
import java.util.List;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
        public abstract Uri getUri();
        public abstract double getScale();
    }

    public abstract static class AdChoicesInfo {
        public abstract CharSequence getText();
        public abstract List<Image> getImages();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    private final String adUnitId;
    private OnPaidEventListener paidListener;
    private boolean destroyed;

    protected NativeAd(String adUnitId) { this.adUnitId = adUnitId; }

    /**
     * These assets are fixed values, and the headline is built from the ad unit id, while the real
     * ad returns the assets the server sent.
     */
    public String getHeadline() { return "Ad " + adUnitId; }
    public String getBody() { return "Stand-in native ad"; }
    public String getCallToAction() { return "Open"; }
    public String getAdvertiser() { return "Stand-in"; }
    public String getPrice() { return null; }
    public String getStore() { return null; }
    public Double getStarRating() { return null; }
    /** A plain blue square, with the URI it was fetched from as a real icon has (nothing is served there). */
    public Image getIcon() {
        return new Image() {
            public Drawable getDrawable() { return new ColorDrawable(Color.BLUE); }
            public Uri getUri() { return Uri.parse("https://stand-in.invalid/icon/" + adUnitId + ".png"); }
            public double getScale() { return 1; }
        };
    }
    public com.google.android.gms.ads.MediaContent getMediaContent() { return () -> false; }
    public List<Image> getImages() { return Collections.emptyList(); }
    public Bundle getExtras() { return new Bundle(); }
    public AdChoicesInfo getAdChoicesInfo() { return null; }
    /**
     * This always names the AdMob adapter, with a response id made from the ad unit id, while the
     * real info describes the network that actually served the ad.
     */
    public ResponseInfo getResponseInfo() { return new ResponseInfo("com.google.ads.mediation.admob.AdMobAdapter", "response-" + adUnitId); }
    public void setOnPaidEventListener(OnPaidEventListener l) { paidListener = l; }
    public OnPaidEventListener getOnPaidEventListener() { return paidListener; }
    public void destroy() { destroyed = true; }
    public boolean isDestroyed() { return destroyed; }
}
