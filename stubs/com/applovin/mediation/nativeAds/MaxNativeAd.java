// Stand-in for com.applovin.mediation.nativeAds.MaxNativeAd: the native ad an adapter builds from
// its network's assets, with its builder and image type; the MAX SDK renders it into a
// MaxNativeAdView and then lets the adapter wire the clicks (prepareForInteraction).
package com.applovin.mediation.nativeAds;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import com.applovin.mediation.MaxAdFormat;
import java.util.List;

public class MaxNativeAd {
    private final Builder builder;

    public MaxNativeAd(Builder builder) {
        this.builder = builder;
    }

    public String getTitle() { return builder.title; }
    public String getBody() { return builder.body; }
    public String getCallToAction() { return builder.callToAction; }
    public View getMediaView() { return builder.mediaView; }

    public boolean prepareForInteraction(List<View> clickableViews, ViewGroup container) {
        return true;
    }

    public static class MaxNativeAdImage {
        public MaxNativeAdImage(Drawable drawable) {}
        public MaxNativeAdImage(Uri uri) {}
    }

    public static class Builder {
        String title, body, callToAction;
        View mediaView;

        public Builder setAdFormat(MaxAdFormat format) { return this; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setAdvertiser(String advertiser) { return this; }
        public Builder setBody(String body) { this.body = body; return this; }
        public Builder setCallToAction(String callToAction) { this.callToAction = callToAction; return this; }
        public Builder setIcon(MaxNativeAdImage icon) { return this; }
        public Builder setMediaView(View mediaView) { this.mediaView = mediaView; return this; }
        public Builder setOptionsView(View optionsView) { return this; }
        public Builder setMainImage(MaxNativeAdImage image) { return this; }
        public Builder setStarRating(Double rating) { return this; }
    }
}
