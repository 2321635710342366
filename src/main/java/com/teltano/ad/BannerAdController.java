/*
 * Drives a single adaptive banner pinned to the bottom of the current activity. show() first
 * checks the ANR block and then calls startLoading() if no banner exists yet. startLoading()
 * creates the banner, adds a LinearLayout container with the adaptive height and the configured
 * bottom margin to the activity's root frame, and starts loading. If the banner could not be
 * created, show() sets pendingShow so that a later successful startLoading() replays the request.
 * wantVisible holds the caller's latest choice between show() and hide(), and the load and display
 * callbacks act on it.
 */
package com.teltano.ad;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdkUtils;
import com.teltano.sugar.RemoteConfig;
import com.teltano.sugar.SugarActivity;

import java.util.List;
import java.util.Locale;

import ads.banner.BannerAdBase;
import ads.banner.BannerListener;
import core.AppUtils;

public class BannerAdController extends BannerListener {
    /**
     * Process-wide memo of hasAnrHistory: null means the check has not run yet, and once set it is
     * returned for the rest of the process.
     */
    private static Boolean anrCache = null;
    /**
     * pendingShow records that show() arrived before a banner existed; wantVisible is the last
     * request from show() or hide(), read by the callbacks and at the end of startLoading.
     */
    private boolean pendingShow = false, wantVisible = false;
    private AdManager adManager;
    private BannerAdBase banner;
    private LinearLayout bannerContainer;
    private View bannerView;

    BannerAdController(AdManager adProvider) {
        this.adManager = adProvider;
    }

    // Logging is disabled.
    private static void d(String log) {
    }

    /**
     * Stays true until onAdDisplayed has fired once, so the failure callbacks reveal the view only
     * before any ad has been displayed.
     */
    private boolean isFirstDisplay() {
        return displayCount == 0;
    }

    private SugarActivity getActivity() {
        return adManager.getActivity();
    }

    private void embedBanner() {
        if (bannerView != null) {
            d("embed banner already created");
            return;
        }
        SugarActivity a = getActivity();
        if (a == null) {
            d("activity is null");
            return;
        }
        ViewGroup root = a.getRootFrame();
        if (root == null) {
            d("can not find root view");
        }
    }

    /**
     * Reads "bottom" from the ad manager's config and converts it with AppUtils.dpToPx for the
     * current activity.
     */
    private int getBottomMarginPx() {
        int bottom = adManager.getConfig().getInt("bottom");
        SugarActivity a = getActivity();
        return (int) AppUtils.dpToPx(a, bottom);
    }

    /**
     * Takes the adaptive banner height that the MAX SDK reports for this activity and converts it
     * with AppUtils.dpToPx.
     */
    private int getAdaptiveHeightPx() {
        SugarActivity a = getActivity();
        AppLovinSdkUtils.Size size = MaxAdFormat.BANNER.getAdaptiveSize(a);
        int h = size.getHeight();
        d("adaptive banner height:" + h);
        return (int) AppUtils.dpToPx(a, h);
    }

    // =========================
    // ANR / Device filtering
    // =========================

    static boolean hasAnrHistory(Context context) {
        // After the first call, this skips both the preferences read and the system query.
        if (anrCache != null) return anrCache;

        SharedPreferences sp = context.getSharedPreferences(
                "anr_banner_block", Context.MODE_PRIVATE
        );

        // 1) Prefs: once true, always true
        if (sp.getBoolean("has_anr", false)) {
            anrCache = Boolean.TRUE;
            return true;
        }

        // 2) Android < 11: no historical process exit reasons
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // getHistoricalProcessExitReasons exists only from Android 11, so older devices report
            // false unless the preferences already recorded an ANR.
            anrCache = Boolean.FALSE;
            return false;
        }

        // 3) Historical reasons
        try {
            ActivityManager am =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // Requests at most the 5 most recent exit records of this package; pid 0 means records
            // from any process.
            List<ApplicationExitInfo> list =
                    am.getHistoricalProcessExitReasons(
                            context.getPackageName(),
                            0,
                            5
                    );

            for (ApplicationExitInfo info : list) {
                if (info.getReason() == ApplicationExitInfo.REASON_ANR) {
                    // Persisting the flag keeps the block in later runs even after the ANR record
                    // drops out of the last five entries.
                    sp.edit().putBoolean("has_anr", true).apply();
                    anrCache = Boolean.TRUE;
                    d("ANR history detected, banner will be disabled");
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a null ActivityManager, is swallowed and falls through to cache
            // false.
            d("hasAnrHistory error: " + e.getMessage());
        }

        // The false result is cached, so an ANR recorded later in this process is only noticed
        // after a restart.
        anrCache = Boolean.FALSE;
        return false;
    }

    static boolean isHighAnrDevice(Context context) {
        String conf = RemoteConfig.getString("high_anr_devices");
        // An empty or missing remote list turns the device check off.
        if (TextUtils.isEmpty(conf)) return false;

        String model = Build.MODEL != null ? Build.MODEL.toLowerCase(Locale.US).trim() : "";
        String manufacturer =
                Build.MANUFACTURER != null
                        ? Build.MANUFACTURER.toLowerCase(Locale.US).trim()
                        : "";

        // device: "huawei mate 20"
        String device = (manufacturer + " " + model).trim();

        // Example: conf " Huawei , ,mate 20" yields "huawei" and "mate 20" after lowercasing and
        // trimming, and the blank entry is skipped. With manufacturer "HUAWEI" and model "Mate 20
        // Pro", device is "huawei mate 20 pro", so the first item already matches.
        String[] items = conf.split(",");
        for (String item : items) {
            String s = item.toLowerCase(Locale.US).trim();
            if (s.isEmpty()) continue;

            // huawei / mate 20 / huawei mate 20
            if (device.contains(s) || model.contains(s)) {
                return true;
            }
        }

        return false;
    }

    /**
     * When the remote switch "blockBannerOnAnr" is false, short-circuiting means neither the ANR
     * history nor the device list is consulted.
     */
    private boolean shouldBlockBanner(Context context) {
        // 1) ANR history
        // 2) Known high-ANR device / model from remote config
        return adManager.getConfig().getBoolean("blockBannerOnAnr") && (hasAnrHistory(context) || isHighAnrDevice(context));
    }

    public String getDebugInfo() {
        return "Banner Loaded:" + loadCount + "\nBanner Display:" + displayCount + "\n";
    }

    /**
     * Example: an adaptive height of 100 px plus a margin of 20 px gives 120 px of screen bottom
     * taken by the banner.
     */
    public int getTotalHeightPx() {
        return getAdaptiveHeightPx() + getBottomMarginPx();
    }

    /**
     * Clearing both flags drops any pending show and makes a banner created later by startLoading
     * hide itself at once.
     */
    public void hide() {
        d("hide");
        wantVisible = false;
        if (banner != null) {
            banner.hideAd();
        }
        pendingShow = false;
    }

    private void hideView() {
        if (bannerView != null) {
            bannerView.setVisibility(View.INVISIBLE);
        }
    }

    private void showView() {
        if (bannerView == null) {
            embedBanner();
        }
        if (bannerView != null) {
            bannerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each refusal inside startLoading (not initialised, banners disabled, no unit id, no root
     * frame) leaves banner null, so pendingShow stays set for a later retry.
     */
    public void show() {
        Context context = adManager.getActivity();
        // A blocked device returns before wantVisible is set, so the previous visibility request
        // is left unchanged.
        if (shouldBlockBanner(context)) {
            d("show: skip due to block banner on ANR");
            return;
        }
        d("show");
        wantVisible = true;
        if (banner == null) {
            startLoading();
        }
        if (banner != null) {
            // The ad is placed in the container that startLoading added to the root frame.
            banner.showBannerIn(bannerContainer, "banner_placement");
            pendingShow = false;
        } else {
            pendingShow = true;
        }
    }

    /**
     * Every guard returns with no side effects, so this can be called again until it succeeds;
     * once banner exists it does nothing.
     */
    void startLoading() {
        if (!adManager.isInitialized()) {
            d("Prilaren not initialized");
            return;
        }
        if (!SugarAds.isBannerAdEnabled()) {
            d("banner disabled");
            return;
        }
        Context context = getActivity();
        if (shouldBlockBanner(context)) {
            d("banner disabled due to block banner on ANR");
            return;
        }
        d("startLoading");
        if (banner != null) {
            d("already started");
            return;
        }

        String bannerUnitId = adManager.getBannerUnitId();
        if (TextUtils.isEmpty(bannerUnitId)) {
            d("missing unit id");
            return;
        }
        SugarActivity a = getActivity();
        // The root frame is checked before the banner is created, so a missing root leaves no
        // banner instance without a container.
        ViewGroup mainView = a.getRootFrame();
        if (mainView == null) {
            d("can not find root view");
            return;
        }
        banner = BannerAdBase.createBannerAd(a, bannerUnitId);
        banner.setListener(this);
        banner.setEnabled(true);
        int height = getAdaptiveHeightPx();
        // Full-width container of adaptive height, centred at the bottom and lifted by the
        // configured margin.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        param.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        param.bottomMargin = getBottomMarginPx();
        bannerContainer = new LinearLayout(a);
        mainView.addView(bannerContainer, param);
        banner.reloadAd();
        banner.resumeAd();
        // Replays a show() that came before the banner existed; otherwise hides the new banner
        // unless the caller last asked to show it.
        if (pendingShow) {
            show();
        } else if (!wantVisible) {
            hide();
        }
    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
    }

    @Override
    public void onAdDisplayFailed(String unitId, String error) {
        // Reveals the view only while a show is wanted and before the first successful display.
        if (wantVisible) {
            if (isFirstDisplay()) {
                showView();
            }
        }
    }

    @Override
    public void onAdDisplayed() {
        d("onAdDisplayed");
        // This count feeds isFirstDisplay and getDebugInfo.
        displayCount += 1;
        if (adManager != null) {
            adManager.onBannerDisplayed();
        }
    }

    @Override
    public void onAdLoadFailed(String unitId, String error) {
        if (wantVisible) {
            if (isFirstDisplay()) {
                showView();
            }
        }
    }

    @Override
    public void onAdLoaded() {
        d("onAdLoaded");
        // Once a real ad has loaded, the view used by the failure callbacks is hidden again.
        loadCount += 1;
        hideView();
    }

    @Override
    public void onAdHidden() {
    }

    @Override
    public void onAdVisible() {
    }

    /**
     * Both counters start at zero for each controller instance and only grow.
     */
    private int loadCount = 0;
    private int displayCount = 0;
}
