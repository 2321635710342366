// Stand-in for com.google.android.gms.ads.nativead.NativeAdView: registers the asset views and
// fills the text ones when the ad is set.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeAdView extends FrameLayout {
    private View headlineView, bodyView, callToActionView, iconView, advertiserView, imageView, storeView, starRatingView;
    private MediaView mediaView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) { super(context); }

    public void setHeadlineView(View v) { headlineView = v; }
    public void setBodyView(View v) { bodyView = v; }
    public void setCallToActionView(View v) { callToActionView = v; }
    public void setIconView(View v) { iconView = v; }
    public void setMediaView(MediaView v) { mediaView = v; }
    public void setAdvertiserView(View v) { advertiserView = v; }
    public void setImageView(View v) { imageView = v; }
    public void setStoreView(View v) { storeView = v; }
    public void setStarRatingView(View v) { starRatingView = v; }
    public View getAdvertiserView() { return advertiserView; }
    public View getImageView() { return imageView; }
    public View getStoreView() { return storeView; }
    public View getStarRatingView() { return starRatingView; }
    public View getHeadlineView() { return headlineView; }
    public View getBodyView() { return bodyView; }
    public View getCallToActionView() { return callToActionView; }
    public View getIconView() { return iconView; }
    public MediaView getMediaView() { return mediaView; }
    public NativeAd getNativeAd() { return nativeAd; }

    /**
     * This writes the ad's text into the registered TextViews, while the real view leaves filling
     * the asset views to the app and registers the ad for impression and click tracking.
     */
    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (headlineView instanceof TextView) ((TextView) headlineView).setText(ad.getHeadline());
        if (bodyView instanceof TextView) ((TextView) bodyView).setText(ad.getBody());
        if (callToActionView instanceof TextView) ((TextView) callToActionView).setText(ad.getCallToAction());
        if (advertiserView instanceof TextView) ((TextView) advertiserView).setText(ad.getAdvertiser());
    }

    public void destroy() { nativeAd = null; }
}
