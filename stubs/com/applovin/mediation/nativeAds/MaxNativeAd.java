// Stand-in for com.applovin.mediation.nativeAds.MaxNativeAd: the native ad an adapter builds from
// its network's assets, with its builder and image type (the stand-in keeps only the media view,
// the one asset the adapter reads back); prepareForInteraction lets the adapter wire the clicks.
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

    public View getMediaView() { return builder.mediaView; }

    public boolean prepareForInteraction(List<View> clickableViews, ViewGroup container) {
        return true;
    }

    public static class MaxNativeAdImage {
        public MaxNativeAdImage(Drawable drawable) {}
        public MaxNativeAdImage(Uri uri) {}
    }

    public static class Builder {
        View mediaView;

        public Builder setAdFormat(MaxAdFormat format) { return this; }
        public Builder setTitle(String title) { return this; }
        public Builder setAdvertiser(String advertiser) { return this; }
        public Builder setBody(String body) { return this; }
        public Builder setCallToAction(String callToAction) { return this; }
        public Builder setIcon(MaxNativeAdImage icon) { return this; }
        public Builder setMediaView(View mediaView) { this.mediaView = mediaView; return this; }
        public Builder setOptionsView(View optionsView) { return this; }
        public Builder setMainImage(MaxNativeAdImage image) { return this; }
        public Builder setStarRating(Double rating) { return this; }
    }
}
