/*
 * Manages one rewarded ad, including the wait when the user asks for an ad that is not loaded yet.
 * showOrLoadRewarded shows at once if an ad is ready. Otherwise it stores the placement, starts a
 * retry load and sets an 8-second timeout. onAdLoaded then shows the stored placement if it is
 * still pending, and the timeout reports it as not ready instead. rewardLoading, backed by a
 * 60-second watchdog, stops loads from overlapping. Timers and the deferred show run through a
 * main-looper Handler.
 */
package com.teltano.ad;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.rewardedads.RewardData;
import app.rewardedads.RewardedAdBase;
import app.rewardedads.RewardedListener;

public class RewardedAdController extends RewardedListener {
    private AdManager adManager;
    private RewardedAdBase rewardedAd;
    private boolean rewardLoading;
    /**
     * True from the moment showOrLoadRewarded arms the timeout until the ad loads or the timeout
     * fires; only one request can wait at a time.
     */
    private boolean pendingReward = false;
    private String pendingPlacement = "";
    private Runnable pendingTimeout;
    private Handler handler;

    RewardedAdController(AdManager adProvider) {
        this.adManager = adProvider;
        // The main looper keeps the timeouts and the deferred show on the UI thread, whatever
        // thread delivers the callbacks.
        handler = new Handler(Looper.getMainLooper());
    }

    // Logging is disabled.
    private static void d(String log) {
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        d("onAdHidden");
        adManager.onRewardedClosed();
        // Starts the next load after a close, with retry false.
        loadRewarded(false);
    }

    @Override
    public void onAdDisplayFailed(String unitId, String error) {
        d("onAdDisplayFailed:" + error);
        adManager.onRewardedFailed();
        setLoading(false);
    }

    @Override
    public void onAdDisplayed() {
        d("onAdDisplayed");
        adManager.onRewardedDisplayed();
    }

    @Override
    public void onAdLoadFailed(String unitId, String error) {
        d("onAdFailedToLoad:" + error);
        setLoading(false);
    }

    @Override
    public void onAdLoaded() {
        setLoading(false);
        // The check is posted so it runs on the main thread, where pendingReward and the timeout
        // are also changed. Removing the timeout stops it from reporting a failure after the ad
        // has been shown.
        handler.post(() -> {
            if (pendingReward && isReady()) {
                pendingReward = false;
                handler.removeCallbacks(pendingTimeout);
                showRewardedAd(pendingPlacement);
            }
        });
    }

    @Override
    public void onRewardEarned(RewardData data) {
        d("onUserRewarded");
        adManager.onRewardEarned();
    }

    /**
     * onRewardedCompleted fires as soon as showAd is requested, while the actual reward arrives
     * separately through onRewardEarned. Callers check that rewardedAd is non-null first.
     */
    void showRewardedAd(String placement) {
        rewardedAd.showAd(placement);
        adManager.onRewardedCompleted();
    }

    boolean isReady() {
        return rewardedAd != null && rewardedAd.hasNetwork();
    }

    /**
     * retry is passed to loadWithStatus; only showOrLoadRewarded passes true.
     */
    void loadRewarded(Boolean retry) {
        if (rewardedAd == null) {
            d("rewarded not init yet");
            return;
        }
        if (rewardLoading) {
            d("still loading, ignore");
            return;
        }
        setLoading(true);
        rewardedAd.loadWithStatus(retry);
    }

    /**
     * Without an ad instance the failure goes through the manager, otherwise through the ad; in
     * both cases onRewardedFailed is called.
     */
    void notifyNotReady(String placement) {
        if (rewardedAd == null) {
            adManager.reportAdFailure("rewarded", placement);
        } else {
            rewardedAd.reportNotReady(placement, "Ad Not Ready");
        }
        adManager.onRewardedFailed();
    }

    /**
     * Each call cancels the earlier watchdog; when loading starts, the flag is cleared again after
     * 60 * 1000 = 60000 ms if no callback has cleared it by then.
     */
    private void setLoading(boolean value) {
        rewardLoading = value;
        handler.removeCallbacks(loadingTimeout);
        if (rewardLoading) {
            handler.postDelayed(loadingTimeout, 60 * 1000);
        }
    }

    void showOrLoadRewarded(final String placement) {
        if (rewardedAd == null) {
            d("Ad not initialized yet");
            notifyNotReady(placement);
            return;
        }
        // A second request while one is waiting is dropped without being shown or reported.
        if (pendingReward) {
            return;
        }
        if (rewardedAd.hasNetwork()) {
            showRewardedAd(placement);
        } else {
            pendingReward = true;
            pendingPlacement = placement;
            // If no load finishes within 8 s, the request is reported not ready. A load that
            // arrives later finds pendingReward cleared and shows nothing. If the load wins, this
            // timer is removed.
            pendingTimeout = () -> {
                if (pendingReward) {
                    pendingReward = false;
                    notifyNotReady(placement);
                }
            };
            // 8 * 1000 = 8000 ms after the request.
            handler.postDelayed(pendingTimeout, 8 * 1000);
            loadRewarded(true);
        }
    }

    void createRewarded() {
        if (rewardedAd != null) {
            d("already started");
            return;
        }
        String unitId = adManager.getRewardedUnitId();
        if (TextUtils.isEmpty(unitId)) {
            d("missing rewarded id");
            return;
        }
        rewardedAd = RewardedAdBase.createRewardedAd(adManager.getActivity(), unitId);
        rewardedAd.setReloadOnFail(true);
        rewardedAd.setListener(this);
        // The first load passes retry false.
        loadRewarded(false);
    }

    /**
     * Clears only the flag; it does not stop the ad's own load.
     */
    private Runnable loadingTimeout = new Runnable() {
        @Override
        public void run() {
            rewardLoading = false;
        }
    };
}
