/*
 * Holds the resource ids of a native ad layout, filled through the nested builder and read through
 * the getters. NoRetryAdHelper.createNativeAdView passes these ids to a MAX view binder when it
 * builds the ad view for each load attempt.
 */
package ads.nativead;

/**
 * The layout of a native ad and the ids of the views in it that the ad's assets are bound to.
 * An id left at 0 means the layout has no such view.
 */
public class NativeAdConfig {
    /**
     * Every id stays at 0 until a builder setter assigns it.
     */
    private int layoutId;
    private int titleViewId;
    private int bodyViewId;
    private int callToActionViewId;
    private int iconViewId;
    private int mediaViewId;
    private int advertiserViewId;
    private int optionsViewId;

    public int getLayoutId() { return layoutId; }
    public int getTitleViewId() { return titleViewId; }
    public int getBodyViewId() { return bodyViewId; }
    public int getCallToActionViewId() { return callToActionViewId; }
    public int getIconViewId() { return iconViewId; }
    public int getMediaViewId() { return mediaViewId; }
    public int getAdvertiserViewId() { return advertiserViewId; }
    public int getOptionsViewId() { return optionsViewId; }

    public static class NativeAdConfigBuilder {
        /**
         * The builder owns one config instance from the start. Each setter writes into it and
         * returns the builder, so calls can be chained.
         */
        private final NativeAdConfig config = new NativeAdConfig();

        public NativeAdConfigBuilder setLayoutId(int id) { config.layoutId = id; return this; }
        public NativeAdConfigBuilder setTitleViewId(int id) { config.titleViewId = id; return this; }
        public NativeAdConfigBuilder setBodyViewId(int id) { config.bodyViewId = id; return this; }
        public NativeAdConfigBuilder setCallToActionViewId(int id) { config.callToActionViewId = id; return this; }
        public NativeAdConfigBuilder setIconViewId(int id) { config.iconViewId = id; return this; }
        public NativeAdConfigBuilder setMediaViewId(int id) { config.mediaViewId = id; return this; }
        public NativeAdConfigBuilder setAdvertiserViewId(int id) { config.advertiserViewId = id; return this; }

        /**
         * Returns that same instance, not a copy. Setters called after build still change the
         * config already handed out, and a second build returns the same object.
         */
        public NativeAdConfig build() { return config; }
    }
}
