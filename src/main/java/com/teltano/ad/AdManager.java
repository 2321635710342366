package com.teltano.ad;

import android.content.Context;
import android.os.Bundle;

import com.teltano.stats.Stats;
import com.teltano.sugar.Sugar;
import com.teltano.sugar.SugarActivity;

import ads.mediation.ConsentManager;
import adunits.AdUnitConfig;
import app.config.DeviceInfo;
import app.sdk.AdRevenueEvents;
import app.sdk.AdapterConfig;
import app.sdk.SdkCore;
import consent.DismissCallback;
import consent.GdprTool;

/**
 * The game's ads: starts the mediation SDK, then builds the banner, interstitial and rewarded
 * controllers and relays their results to the game.
 */
public class AdManager implements AdProvider {
    private final SugarActivity activity;
    private final AdUnitConfig config;
    private final BannerAdController banner;
    private final InterstitialAdController interstitial;
    private final RewardedAdController rewarded;

    public AdManager(SugarActivity activity, AdUnitConfig config) {
        this.activity = activity;
        this.config = config;
        banner = new BannerAdController(this);
        interstitial = new InterstitialAdController(this);
        rewarded = new RewardedAdController(this);
        SdkCore.getInstance().setAdapterConfig(new GameAdapterConfig(activity));
        // Consent runs first; the SDK starts once it is answered, after the consent form when the
        // user is subject to GDPR.
        boolean max = SdkCore.getInstance().getNetworkType(activity) == 0;
        ConsentManager.initialize(activity, max ? GdprTool.MAX : GdprTool.GOOGLE, DeviceInfo.getMetaDataString(activity, "max.sdk.key"), subjectToGdpr -> {
            DismissCallback startSdk = () -> SdkCore.getInstance().initialize2(activity, () -> activity.runOnUiThread(this::startAds));
            if (!subjectToGdpr || !ConsentManager.INSTANCE.showConsentForm(activity, false, startSdk)) {
                startSdk.onDismiss();
            }
        });
    }

    private void startAds() {
        interstitial.createInterstitial();
        rewarded.createRewarded();
        banner.startLoading();
    }

    SugarActivity getActivity() {
        return activity;
    }

    AdUnitConfig getConfig() {
        return config;
    }

    boolean isInitialized() {
        return SdkCore.getInstance().isInitialized();
    }

    /** The unit id of the running network: max_* for MAX (type 0), admob_* otherwise. */
    private String getUnitId(String format) {
        String prefix = SdkCore.getInstance().getNetworkType(activity) == 0 ? "max_" : "admob_";
        return config.get(prefix + format);
    }

    String getBannerUnitId() {
        return getUnitId("banner");
    }

    String getInterstitialUnitId() {
        return getUnitId("interstitial");
    }

    String getRewardedUnitId() {
        return getUnitId("reward");
    }

    void onBannerDisplayed() {
        activity.runOnGameThread(Sugar::onBannerDisplayed);
    }

    void onInterstitialDisplayed() {
        activity.runOnGameThread(Sugar::onInterstitialDisplayed);
    }

    void onInterstitialClosed() {
        activity.runOnGameThread(Sugar::onInterstitialClosed);
    }

    void onRewardedDisplayed() {
        activity.runOnGameThread(Sugar::onRewardedDisplayed);
    }

    void onRewardedClosed() {
        activity.runOnGameThread(Sugar::onRewardedClosed);
    }

    void onRewardedFailed() {
        activity.runOnGameThread(Sugar::onRewardedFailed);
    }

    void onRewardEarned() {
        activity.runOnGameThread(Sugar::onRewardEarned);
    }

    void onRewardedCompleted() {
        activity.runOnGameThread(Sugar::onRewardedCompleted);
    }

    void reportAdFailure(String type, String placement) {
        activity.runOnGameThread(() -> Sugar.onAdFailure(type, placement));
    }

    @Override
    public void showBanner() {
        banner.show();
    }

    @Override
    public void hideBanner() {
        banner.hide();
    }

    @Override
    public int getBannerHeight() {
        return banner.getTotalHeightPx();
    }

    @Override
    public boolean isInterstitialReady() {
        return interstitial.isReady();
    }

    @Override
    public void showInterstitial(String placement) {
        interstitial.showInterstitial(placement);
    }

    @Override
    public boolean isRewardedReady() {
        return rewarded.isReady();
    }

    @Override
    public void showRewarded(String placement) {
        rewarded.showOrLoadRewarded(placement);
    }

    /**
     * The game's side of the ad SDK's analytics: its events go to the game's stats; the Adjust token
     * of Ad_Impression_Revenue (the one event the Adjust plug-in tracks) is the manifest's
     * adjust.token.ad_impression_revenue.
     */
    private static class GameAdapterConfig implements AdapterConfig {
        private final AdRevenueEvents adRevenueEvents;

        GameAdapterConfig(Context context) {
            adRevenueEvents = new AdRevenueEvents.Builder()
                    .setImpressionRevenueToken(DeviceInfo.getMetaDataString(context, "adjust.token.ad_impression_revenue"))
                    .build();
        }

        @Override
        public void logEvent(String name, Bundle params) {
            Stats.onEvent(name, params);
        }

        /**
         * The game keeps no status of its own: 0 is within any Ox_StatusLimit, so keyword 103
         * follows the remote flag alone (no sink at all reads -1, never within).
         */
        @Override
        public int getStatus() {
            return 0;
        }

        @Override
        public AdRevenueEvents getAdRevenueEvents() {
            return adRevenueEvents;
        }
    }
}
