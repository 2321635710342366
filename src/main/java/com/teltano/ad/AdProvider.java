package com.teltano.ad;

/**
 * The ad calls that the game makes through the activity (BaseAdActivity), handed on to the ad
 * manager that MainActivity sets.
 */
public interface AdProvider {
    void showBanner();

    void hideBanner();

    int getBannerHeight();

    boolean isInterstitialReady();

    void showInterstitial(String placement);

    boolean isRewardedReady();

    void showRewarded(String placement);
}
