// Stand-in for com.applovin.mediation.nativeAds.MaxNativeAdViewBinder and its builder.
package com.applovin.mediation.nativeAds;

public class MaxNativeAdViewBinder {
    public final int layoutResourceId;
    public int titleTextViewId, bodyTextViewId, iconImageViewId, mediaContentViewGroupId,
            callToActionButtonId, advertiserTextViewId, optionsContentViewGroupId;

    private MaxNativeAdViewBinder(int layoutResourceId) { this.layoutResourceId = layoutResourceId; }

    /**
     * Has no star-rating group setter, which the SDK's binder builder offers.
     */
    public static class Builder {
        private final MaxNativeAdViewBinder b;
        public Builder(int layoutResourceId) { b = new MaxNativeAdViewBinder(layoutResourceId); }
        public Builder setTitleTextViewId(int id) { b.titleTextViewId = id; return this; }
        public Builder setBodyTextViewId(int id) { b.bodyTextViewId = id; return this; }
        public Builder setIconImageViewId(int id) { b.iconImageViewId = id; return this; }
        public Builder setMediaContentViewGroupId(int id) { b.mediaContentViewGroupId = id; return this; }
        public Builder setCallToActionButtonId(int id) { b.callToActionButtonId = id; return this; }
        public Builder setAdvertiserTextViewId(int id) { b.advertiserTextViewId = id; return this; }
        public Builder setOptionsContentViewGroupId(int id) { b.optionsContentViewGroupId = id; return this; }
        public MaxNativeAdViewBinder build() { return b; }
    }
}
