// Stand-in for com.applovin.mediation.nativeAds.MaxNativeAd: the native ad an adapter builds from
// its network's assets, with its builder and image type; MaxNativeAdView renders the assets it
// has views for; prepareForInteraction lets the adapter wire the clicks.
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
    public String getAdvertiser() { return builder.advertiser; }
    public String getBody() { return builder.body; }
    public String getCallToAction() { return builder.callToAction; }
    public MaxNativeAdImage getIcon() { return builder.icon; }
    public View getMediaView() { return builder.mediaView; }
    public View getOptionsView() { return builder.optionsView; }
    public MaxNativeAdImage getMainImage() { return builder.mainImage; }

    /**
     * Wires no clicks and returns true for any views; in the SDK, an adapter's subclass of the
     * native ad does the click wiring.
     */
    public boolean prepareForInteraction(List<View> clickableViews, ViewGroup container) {
        return true;
    }

    public static class MaxNativeAdImage {
        private final Drawable drawable;
        private final Uri uri;

        public MaxNativeAdImage(Drawable drawable) { this.drawable = drawable; this.uri = null; }
        public MaxNativeAdImage(Uri uri) { this.drawable = null; this.uri = uri; }

        public Drawable getDrawable() { return drawable; }
        public Uri getUri() { return uri; }
    }

    public static class Builder {
        String title, advertiser, body, callToAction;
        MaxNativeAdImage icon, mainImage;
        View mediaView, optionsView;

        /**
         * The format is dropped here, while the SDK's builder keeps it for the ad's getFormat.
         */
        public Builder setAdFormat(MaxAdFormat format) { return this; }
        public Builder setTitle(String title) { this.title = title; return this; }
        public Builder setAdvertiser(String advertiser) { this.advertiser = advertiser; return this; }
        public Builder setBody(String body) { this.body = body; return this; }
        public Builder setCallToAction(String callToAction) { this.callToAction = callToAction; return this; }
        public Builder setIcon(MaxNativeAdImage icon) { this.icon = icon; return this; }
        public Builder setMediaView(View mediaView) { this.mediaView = mediaView; return this; }
        public Builder setOptionsView(View optionsView) { this.optionsView = optionsView; return this; }
        public Builder setMainImage(MaxNativeAdImage image) { this.mainImage = image; return this; }
        // No template view shows a rating.
        public Builder setStarRating(Double rating) { return this; }
    }
}
