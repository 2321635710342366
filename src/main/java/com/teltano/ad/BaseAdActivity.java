/*
 * Adds to the engine activity two flags a subclass can read: whether the native libraries loaded
 * and whether onResume has run. It also keeps a replaceable ad provider, and each ad call reads
 * that provider afresh.
 */
package com.teltano.ad;

import android.annotation.SuppressLint;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The engine's activity with the game's ad calls. They go to the ad manager that MainActivity
 * sets; without one, shows do nothing and queries answer false or 0.
 */
@SuppressLint("Registered")
public abstract class BaseAdActivity extends Cocos2dxActivity {
    protected boolean nativeLibrariesLoaded;
    protected boolean activityResumed;
    private AdProvider adManager;

    @Override
    protected void onLoadNativeLibraries() {
        // A load failure is caught rather than thrown, so the activity still comes up with the
        // flag false for the subclass to act on.
        try {
            super.onLoadNativeLibraries();
            nativeLibrariesLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            nativeLibrariesLoaded = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set only after the engine's own onResume returns and never cleared here, so it stays
        // true once the activity has resumed.
        activityResumed = true;
    }

    public void runOnGameThread(Runnable runnable) {
        // AdManager relays its ad results through here so they reach the game on the engine's GL
        // thread.
        runOnGLThread(runnable);
    }

    public void setAdManager(AdProvider adManager) {
        this.adManager = adManager;
    }

    public AdProvider getAdManager() {
        return adManager;
    }

    public void showBanner() {
        if (adManager != null) {
            adManager.showBanner();
        }
    }

    public void hideBanner() {
        if (adManager != null) {
            adManager.hideBanner();
        }
    }

    public int getBannerHeight() {
        return adManager != null ? adManager.getBannerHeight() : 0;
    }

    public boolean isInterstitialReady() {
        return adManager != null && adManager.isInterstitialReady();
    }

    public void showInterstitial(String placement) {
        if (adManager != null) {
            adManager.showInterstitial(placement);
        }
    }

    public boolean isRewardedReady() {
        return adManager != null && adManager.isRewardedReady();
    }

    public void showRewarded(String placement) {
        if (adManager != null) {
            adManager.showRewarded(placement);
        }
    }
}
