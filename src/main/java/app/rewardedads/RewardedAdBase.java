/*
 * Rewarded-ad base that turns mediation callbacks into RewardedListener calls and analytics
 * events, and runs loading, backoff retries and a display timeout. The constructor builds
 * eventListener, whose callbacks map by their bodies as follows: notifyAdLoaded grants the reward,
 * onFailed handles load success, onRequest handles load failure, onLoaded handles display failure,
 * and onClicked, onDisplayed and onHidden handle click, impression and close. A load goes
 * requestAd, which checks the load restriction and clears flags, then the superclass, then loadAd,
 * which stamps times and calls the subclass performLoad. showAd arms a 10-second display check
 * that onDisplayed cancels. Static accessors let the anonymous listener read and write instance
 * fields.
 */
package app.rewardedads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import ads.mediation.AdController;
import ads.mediation.AdLifecycleHelper;
import ads.mediation.AdLog;
import ads.mediation.AdRestrictManager;
import ads.mediation.AdmobRewardedAdHelper;
import ads.mediation.BaseAdListener;
import ads.mediation.BaseAdLoader;
import ads.mediation.RewardedAdHelper;
import app.sdk.SdkCore;

import app.ads.events.AdEventReporter;
import app.config.DeviceInfo;
import ads.mediation.MaxSdkAdapter;

import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.safedk.android.utils.Logger;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Abstract: subclasses supply performLoad, and createRewardedAd picks which concrete subclass is
 * used.
 */
public abstract class RewardedAdBase extends BaseAdLoader implements AdController {
    /**
     * Delay in milliseconds (10 s) before the display check tests whether onDisplayed has set
     * loaded.
     */
    private static final long TIMEOUT = 10000;

    /**
     * Receives every ad callback; when null, each callback sends a listener-interrupt event
     * instead of notifying.
     */
    private RewardedListener listener;

    /**
     * Set by scheduleRetry and cleared by requestAd; while true, a load failure is not forwarded
     * to the listener.
     */
    protected boolean retryScheduled = false;
    /**
     * Cleared by requestAd; while true, a display failure is not forwarded to the listener.
     */
    protected boolean displayFailed = false;
    /**
     * Set by setAdStatusAndLoad and sent with every show report.
     */
    protected boolean preload = false;
    /**
     * Holds the adUnitKey of the last delivered load failure and is cleared on load success; show
     * and restriction reports include it.
     */
    protected String lastErrorMessage = "";

    /**
     * Carries only the display check, so cancelDisplayCheck can clear everything on it.
     */
    protected Handler handler = new Handler();
    /**
     * Carries only backoff reloads from scheduleRetry; loadAd clears it so any new load cancels a
     * pending retry.
     */
    private final Handler retryHandler = new Handler();

    /**
     * Starts the real network request; loadAd calls it only for non-retry loads while a network is
     * present.
     */
    public abstract void performLoad();

    protected BaseAdListener eventListener;

    /**
     * adLoaded means the current load has already delivered one result, success or failure, to the
     * listener, so later results are reported as idle; loadAd resets it for non-retry loads. The
     * two reload flags come from isReloadAllowed and isCloseReloadAllowed.
     */
    protected boolean adLoaded = false, reloadOnFail, reloadOnClose;

    public RewardedAdBase(Activity context, String adUnitId) {
        super(context, adUnitId);
        // Read before the listener is built; refreshConfig re-reads both flags the same way.
        reloadOnFail = isReloadAllowed("rewarded");
        reloadOnClose = isCloseReloadAllowed("rewarded");
        AdLog.dTagged("OxRewardedAd", "mReload : " + reloadOnFail);
        eventListener = new BaseAdListener() {
            // Reward callback: reports the credit event and passes the reward data to
            // onRewardEarned.
            @Override
            public void notifyAdLoaded(RewardData data, String poolKey, String adUnitKey, String source, String pos, int flag, String pkg, double value) {
                AdLog.dTagged("OxRewardedAd", "onUserRewarded: " + poolKey);
                if (getListener(RewardedAdBase.this) != null) {
                    AdEventReporter.reportAdGottenCredit("rewarded", getRewardAdId(RewardedAdBase.this), adUnitKey, null, source, pos, flag, pkg, value, getAdRewardedTime(RewardedAdBase.this));
                    getListener(RewardedAdBase.this).onRewardEarned(data);
                } else {
                    AdEventReporter.reportListenerInterrupt("rewarded", getRewardFailAdId(RewardedAdBase.this), adUnitKey, "Ad_GottenCredit", "listener is null", getAdRequestTime(RewardedAdBase.this));
                }
            }

            // Load-success callback: resets retryCount to 0 so the next failure's backoff starts
            // again at 2^min(reloadInterval, 1) seconds, and notifies only if no result was
            // delivered yet for this load.
            @Override
            public void onFailed(String poolKey, String adUnitKey, long duration, String messageText, String imageUrl, String actionUrl, int source, long cacheAge, String pos, double value) {
                AdLog.dTagged("OxRewardedAd", "Ad loaded for " + poolKey);
                retryCount = 0;
                if (!adLoaded) {
                    adLoaded = true;
                    lastErrorMessage = "";
                    statusText = "Ad load success";
                    if (getListener(RewardedAdBase.this) != null) {
                        AdEventReporter.reportAdLoaded("rewarded", getLoadedAdId(RewardedAdBase.this), adUnitKey, duration, messageText, imageUrl, actionUrl, source, cacheAge, pos, value, getAdLoadedTime(RewardedAdBase.this));

                        getListener(RewardedAdBase.this).onAdLoaded();
                    } else {
                        AdEventReporter.reportListenerInterrupt("rewarded", getLoadedFailAdId(RewardedAdBase.this), adUnitKey, "Ad_Loaded", "listener is null", getAdLoadTime(RewardedAdBase.this));
                    }
                } else {
                    // A result was already delivered for this load, so this success is only
                    // reported as idle.
                    AdEventReporter.reportListenerInterrupt("rewarded", getLoadAdId(RewardedAdBase.this), adUnitKey, "Ad_Loaded", "load status idle", getAdShowTime(RewardedAdBase.this));
                }
            }

            // Load-failure callback: the listener hears it only once per load and not while a
            // retry is scheduled; setting adLoaded makes any later result for this load count as
            // idle.
            @Override
            public void onRequest(String poolKey, String adUnitKey, String errorMessage, String imageUrl, long requestToken) {
                AdLog.dTagged("OxRewardedAd", "Ad failed to load for " + poolKey + ", error info: " + errorMessage);
                AdLog.d2("onAdLoadFailed mAdStatus = " + getStatusMessage(RewardedAdBase.this) + ", isAllFailed : " + isAllFailed(RewardedAdBase.this) + ",isReturn : " + adLoaded);
                if (getListener(RewardedAdBase.this) != null && !retryScheduled && isLoadPending(RewardedAdBase.this) && !adLoaded) {
                    adLoaded = true;
                    lastErrorMessage = adUnitKey;
                    statusText = setLastError(RewardedAdBase.this, "Ad load failed");
                    AdEventReporter.reportAdFailed("rewarded", getLoadTag(RewardedAdBase.this), imageUrl, errorMessage, requestToken, getAdCloseTime(RewardedAdBase.this));
                    getListener(RewardedAdBase.this).onAdLoadFailed(getRewardList(RewardedAdBase.this).toString(), errorMessage);
                } else {
                    if (getListener(RewardedAdBase.this) == null) {
                        AdEventReporter.reportListenerInterrupt("rewarded", getFailTag(RewardedAdBase.this), imageUrl, "Ad_Failed", "listener is null", getAdFailTime(RewardedAdBase.this));
                    } else {
                        AdEventReporter.reportListenerInterrupt("rewarded", getFailAdId(RewardedAdBase.this), imageUrl, "Ad_Failed", "load status idle", getCacheDuration(RewardedAdBase.this));
                    }
                }
                // Retries when the inherited loading flag is set and either no active ad is cached
                // or the failing pool key is the active key.
                if (isAutoReload(RewardedAdBase.this) && (!canRetry(RewardedAdBase.this) || getPendingAdId(RewardedAdBase.this).equals(poolKey))) {
                    AdLog.dTagged("OxRewardedAd", "reloadOnLoadFailed");
                    scheduleRetry();
                }
            }

            // Display-failure callback: cancels the display check first, notifies unless
            // displayFailed is set, then finishAd runs reloadOnAdShowFail.
            @Override
            public void onLoaded(String poolKey, String errorMessage, String adUnitKey, String imageUrl, String actionUrl, String pos, int source, String extra, long duration) {
                AdLog.dTagged("OxRewardedAd", "Ad display failed for " + poolKey + ", error info: " + errorMessage);
                resetAdState(RewardedAdBase.this);
                if (getListener(RewardedAdBase.this) != null && !displayFailed) {
                    AdEventReporter.reportAdShowFailed("rewarded", getDisplayAdId(RewardedAdBase.this), adUnitKey, imageUrl, actionUrl, pos, source, extra, errorMessage, duration, getAdRewardTime(RewardedAdBase.this));
                    getListener(RewardedAdBase.this).onAdDisplayFailed(getTrackedRewards(RewardedAdBase.this).toString(), errorMessage);
                } else {
                    AdEventReporter.reportListenerInterrupt("rewarded", getDisplayFailAdId(RewardedAdBase.this), adUnitKey, "Ad_Show_Failed", "listener is null", getAdErrorTime(RewardedAdBase.this));
                }
                finishAd(RewardedAdBase.this);
            }

            // Click callback: reports the click and notifies, or reports an interrupt without a
            // listener.
            @Override
            public void onClicked(String poolKey, String adUnitKey, String imageUrl, String pos, String actionUrl, int source, String extra, double value) {
                AdLog.dTagged("OxRewardedAd", "Ad clicked for " + poolKey);
                if (getListener(RewardedAdBase.this) != null) {
                    AdEventReporter.reportAdClick("rewarded", getClickAdId(RewardedAdBase.this), adUnitKey, imageUrl, pos, actionUrl, source, extra, value, getAdCompleteTime(RewardedAdBase.this));
                    getListener(RewardedAdBase.this).onAdClicked();
                } else {
                    AdEventReporter.reportListenerInterrupt("rewarded", getClickFailAdId(RewardedAdBase.this), adUnitKey, "Ad_Click", "listener is null", getAdDismissTime(RewardedAdBase.this));
                }
            }

            @Override
            public void onDisplayed(String poolKey, String adUnitKey, String creativeId, String imageUrl, String actionUrl, int source, long adDuration, String pos, double cpmValue) {
                AdLog.dTagged("OxRewardedAd", "Ad displayed for " + poolKey);
                // Must be set before the display check fires; resetAdState also cancels that
                // check.
                loaded = true;
                resetAdState(RewardedAdBase.this);
                statusText = setDisplayStatus(RewardedAdBase.this, "Ad has already shown");
                // Records the impression time through setShowTime.
                lastShowTime = setShowTime(RewardedAdBase.this, System.currentTimeMillis());
                if (getListener(RewardedAdBase.this) != null) {
                    AdEventReporter.reportAdImpression("rewarded", getShowAdId(RewardedAdBase.this), adUnitKey, creativeId, imageUrl, actionUrl, source, adDuration, pos, cpmValue, getAdDisplayTime(RewardedAdBase.this));
                    getListener(RewardedAdBase.this).onAdDisplayed();
                } else {
                    AdEventReporter.reportListenerInterrupt("rewarded", getShowFailAdId(RewardedAdBase.this), adUnitKey, "Ad_Show", "listener is null", getAdClickTime(RewardedAdBase.this));
                }
            }

            // Close callback: cancels the display check, notifies, then closeWithReason lets
            // reloadOnAdClose decide whether to reload.
            @Override
            public void onHidden(String poolKey, String adUnitKey, String imageUrl, String actionUrl, String pos, int source, long duration, String extra, double value, long showDuration) {
                AdLog.dTagged("OxRewardedAd", "Ad closed for " + poolKey);
                resetAdState(RewardedAdBase.this);
                setCloseStatus(RewardedAdBase.this, "Ad is close");
                if (getListener(RewardedAdBase.this) != null) {
                    AdEventReporter.reportAdClose("rewarded", getCloseAdId(RewardedAdBase.this), adUnitKey, imageUrl, actionUrl, pos, source, duration, extra, value, showDuration, getAdStatusTime(RewardedAdBase.this));
                    getListener(RewardedAdBase.this).onAdClosed();
                } else {
                    AdEventReporter.reportListenerInterrupt("rewarded", getCloseFailAdId(RewardedAdBase.this), adUnitKey, "Ad_Close", "listener is null", getAdTimeoutTime(RewardedAdBase.this));
                }
                closeWithReason(RewardedAdBase.this, "rewarded");
            }
        };
    }


    /**
     * Every static *Time accessor here returns cacheDuration, which loadAd sets to the request
     * start time.
     */
    public static long getAdRequestTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    public static long getAdLoadTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    /**
     * Every static *AdId and *Tag accessor here returns getAdUnitKeys().
     */
    public static String getLoadAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }

    public static long getAdShowTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    public static String getStatusMessage(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.statusText;
    }

    public static int setRetryCount(RewardedAdBase rewardedAdBase, int i) {
        rewardedAdBase.retryCount = i;
        return i;
    }

    /**
     * isAllFailed, isLoadPending and isAutoReload all return the inherited loading flag.
     */
    public static boolean isAllFailed(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.loading;
    }

    public static String setStatusMessage(RewardedAdBase rewardedAdBase, String str) {
        rewardedAdBase.statusText = str;
        return str;
    }

    /**
     * Cancels any pending display timeout checks.
     */
    private void cancelDisplayCheck() {
        // A null token removes every pending callback on handler, which only carries the display
        // check.
        handler.removeCallbacksAndMessages(null);
        AdLog.dTagged("OxRewardedAd", "cancel ads display check timer.");
    }

    public static boolean isLoadPending(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.loading;
    }

    /**
     * Starts a new timer to detect black-screen or white-screen issues after an ad is shown.
     */
    private void scheduleDisplayCheck() {
        // Cancelling first leaves a single pending check when showAd is called repeatedly.
        cancelDisplayCheck();
        AdLog.dTagged("OxRewardedAd", "Check if ads are black or white after " + TIMEOUT + " ms");
        handler.postDelayed(() -> {
            AdLog.dTagged("OxRewardedAd", "mDisplayCalled: " + loaded);
            // Still not displayed after TIMEOUT, so the ad is treated as a black or white screen.
            if (!loaded && activity != null) {
                Intent intent = new Intent(activity, FullScreenAdHelperActivity.class);
                // CLEAR_TOP finishes the activities above an existing FullScreenAdHelperActivity;
                // is_finish is passed for that activity to read.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_finish", true);
                startActivityWithLog(activity, intent);
                AdLog.dTagged("OxRewardedAd", "Ad display failed for " + unitId + ", error info: Ads black screen or white screen, forced to close.");
                if (listener != null) {
                    listener.onAdDisplayFailed(unitId, "Ads black screen or white screen, forced to close.");
                }
                MaxSdkAdapter.disableCoreSdkFlag(activity);
            }
        }, TIMEOUT);
    }

    public static String setLastError(RewardedAdBase rewardedAdBase, String str) {
        rewardedAdBase.statusText = str;
        return str;
    }

    /**
     * Creates the rewarded ad implementation for the current mediation type.
     */
    public static RewardedAdBase createRewardedAd(Activity activity, String adUnit) {
        // Network type 0 returns the RewardedAdHelper instance for this unit; any other value
        // builds a new AdmobRewardedAdHelper on each call.
        if (SdkCore.getInstance().getNetworkType(activity) == 0) {
            return RewardedAdHelper.getInstance(activity, adUnit);
        } else {
            return new AdmobRewardedAdHelper(activity, adUnit);
        }
    }

    public static String getLoadTag(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }

    public static long getAdCloseTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    public static List getRewardList(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.adUnitIds;
    }

    /**
     * Re-registers the lifecycle receiver that showAd unregistered and cancels the display check;
     * resetAdState calls it from the display, display-failure and close callbacks.
     */
    private void clearPendingTimers() {
        registerReceiverDefault();
        cancelDisplayCheck();
    }

    public static String getFailTag(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }

    /**
     * True for every subclass except RewardedAdHelper; only those stop retrying after six
     * attempts.
     */
    private boolean isGenericAd() {
        return !(this instanceof RewardedAdHelper);
    }

    public static long getAdFailTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    public static String getFailAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }

    public static long getCacheDuration(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    public static RewardedListener getListener(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.listener;
    }

    public static boolean isAutoReload(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.loading;
    }

    public static boolean canRetry(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.isActiveAdCached();
    }

    public static String getPendingAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.activeAdKey;
    }
    public static boolean setDisplayCalled(RewardedAdBase rewardedAdBase, boolean z) {
        rewardedAdBase.loaded = z;
        return z;
    }

    /**
     * Entry point the anonymous listener uses to reach the private clearPendingTimers.
     */
    public static void resetAdState(RewardedAdBase rewardedAdBase) {
        rewardedAdBase.clearPendingTimers();
    }

    public static String setDisplayStatus(RewardedAdBase rewardedAdBase, String str) {
        rewardedAdBase.statusText = str;
        return str;
    }

    public static long setShowTime(RewardedAdBase rewardedAdBase, long j) {
        rewardedAdBase.lastShowTime = j;
        return j;
    }

    public static String getShowAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }

    public static long getAdDisplayTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    public static String getShowFailAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }
    public static String getLoadedAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }

    public static long getAdClickTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    public static String getDisplayAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }

    public static long getAdRewardTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    public static List getTrackedRewards(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.adUnitIds;
    }

    public static String getDisplayFailAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }

    public static long getAdErrorTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    /**
     * Called after a display failure so the loader can reload.
     */
    public static void finishAd(RewardedAdBase rewardedAdBase) {
        rewardedAdBase.reloadOnAdShowFail();
    }

    public static String getClickAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }

    public static long getAdCompleteTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    public static String getClickFailAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }


    public static long getAdLoadedTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    public static long getAdDismissTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    public static String setCloseStatus(RewardedAdBase rewardedAdBase, String str) {
        rewardedAdBase.statusText = str;
        return str;
    }

    public static String getCloseAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }

    public static long getAdStatusTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    public static String getCloseFailAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }

    public static long getAdTimeoutTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    /**
     * Called after close with "rewarded" so the loader can reload.
     */
    public static void closeWithReason(RewardedAdBase rewardedAdBase, String str) {
        rewardedAdBase.reloadOnAdClose(str);
    }

    public static String getRewardAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }

    public static long getAdRewardedTime(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.cacheDuration;
    }

    public static String getRewardFailAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }

    public static String getLoadedFailAdId(RewardedAdBase rewardedAdBase) {
        return rewardedAdBase.getAdUnitKeys();
    }

    @Override
    public void refreshConfig() {
        // Superclass config refresh runs first, then both reload flags are re-read.
        super.refreshConfig();
        reloadOnFail = isReloadAllowed("rewarded");
        reloadOnClose = isCloseReloadAllowed("rewarded");
        AdLog.dTagged("OxRewardedAd", "OxRemoteConfigHelper Reload : " + reloadOnFail + ", CloseReload" + reloadOnClose);
    }


    /**
     * Called by requestAd when loading is restricted; with no listener nothing is reported.
     */
    public void handleLoadRestricted() {
        if (listener != null) {
            AdEventReporter.reportAdFailed("rewarded", getAdUnitKeys(), placementName, "Ad Load Restrict", elapsedSince(lastLoadTime), cacheDuration);
            listener.onAdLoadFailed(unitId, "Ad Load Restrict");
        }
    }

    public void handleShowRestricted() {
        // The restricted show is always reported; the failure event and callback need a listener.
        AdEventReporter.reportAdShowWithStatus("rewarded", getAdUnitKeys(), placementName, "Ad Show Restrict", elapsedSince(lastFailTime), hasNetwork(), cacheDuration, lastErrorMessage);
        if (listener != null) {
            AdEventReporter.reportAdFailed("rewarded", getAdUnitKeys(), placementName, "Ad Show Restrict", elapsedSince(lastLoadTime), cacheDuration);
            listener.onAdDisplayFailed(unitId, "Ad Show Restrict");
        }
    }

    public void registerReceiverDefault() {
        registerReceiver(activity, "OxRewardedAd");
    }

    public void registerReceiver(Context context, String str) {
        AdLifecycleHelper.registerReceiver(this, context, str);
    }

    public void setAdStatusAndLoad(String str, boolean z) {
        // Stored before requestAd so the show reports of this load carry it.
        preload = z;
        requestAd(str);
    }

    public void loadWithStatus(boolean z) {
        setAdStatusAndLoad(null, z);
    }

    public void reportNotReady(String str, String str2) {
        // The fail reason is appended only when there is no network.
        if (!hasNetwork()) {
            str2 = withFailReason(str2);
        }
        AdEventReporter.reportAdShow("rewarded", getAdUnitKeys(), str, str2, statusText, lastErrorMessage, preload, elapsedSince(lastFailTime), hasNetwork(), cacheDuration, lastErrorMessage);
    }

    /**
     * Retries loading with an exponential backoff.
     */
    public void scheduleRetry() {
        // No retry when reload-on-fail is off or the device is offline; retryScheduled then stays
        // unchanged.
        if (!shouldReloadOnNetwork() || !DeviceInfo.isNetworkConnected(activity)) {
            return;
        }
        retryScheduled = true;
        int i = retryCount + 1;
        retryCount = i;
        // The count rises before this cap: the seventh failure sets retryCount to 7 and returns
        // without posting for non-RewardedAdHelper instances, leaving retryScheduled true.
        if (i > 6 && isGenericAd()) {
            return;
        }
        // Delay is 2^min(reloadInterval, retryCount) seconds; with reloadInterval 5, retryCount 3
        // gives 8 s (8000 ms) and retryCount 9 caps at 32 s.
        long toMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0d, Math.min(reloadInterval, retryCount)));
        // Passes true, so loadAd records and reports the request but does not call performLoad
        // itself.
        retryHandler.postDelayed(() -> loadAd(placementName, true), toMillis);
    }

    public void setListener(RewardedListener rewardedListener) {
        listener = rewardedListener;
    }

    public void setReloadOnFail(boolean z) {
        reloadOnFail = z;
    }


    public void showAd(String str) {
        // Unregisters the receiver and arms the display check; resetAdState undoes both when the
        // ad displays, fails or closes.
        AdLog.dTagged("OxRewardedAd", "show ad for " + unitId);
        unregisterReceiverDefault();
        scheduleDisplayCheck();
        adType = str;
        AdEventReporter.reportAdShowing("rewarded", getAdUnitKeys(), str, requestId, currentKey, cacheDuration, unitId);
    }

    public void unregisterReceiverDefault() {
        unregisterReceiver(activity, "OxRewardedAd");
    }

    public void unregisterReceiver(Context context, String str) {
        AdLifecycleHelper.unregisterReceiver(this, context, str);
    }

    /**
     * "Ad Not Ready" gets the fail reason appended; the show is reported before the superclass
     * handles it.
     */
    @Override
    public void resetFailTime(String actionUrl, String statusKey) {
        if ("Ad Not Ready".equals(statusKey)) {
            statusKey = withFailReason(statusKey);
        }
        AdEventReporter.reportAdShow("rewarded", getAdUnitKeys(), actionUrl, statusKey, statusText, lastErrorMessage, preload, elapsedSince(lastFailTime), hasNetwork(), cacheDuration, lastErrorMessage);
        super.resetFailTime(actionUrl, statusKey);
    }

    @Override
    public boolean isAutoReloadEnabled() {
        return reloadOnClose;
    }

    @Override
    public boolean shouldReloadOnNetwork() {
        return reloadOnFail;
    }

    /**
     * Requests that the reward ad loads under the supplied scene name.
     */
    @Override
    public void requestAd(String str) {
        // A restricted load fails at once through handleLoadRestricted and changes no flags.
        if (AdRestrictManager.getInstance().isRestrictedForLoad("rewarded")) {
            AdLog.dTagged("OxRewardedAd", "Load ad Restrict " + unitId);
            handleLoadRestricted();
            return;
        }
        // Clearing these flags lets the new request deliver failures and be watched by the display
        // check again.
        retryScheduled = false;
        displayFailed = false;
        loaded = false;
        super.requestAd(str);
    }

    @Override
    public void loadAd(String str, boolean z) {
        AdLog.dTagged("OxRewardedAd", "Loading ad");
        // Any pending backoff retry is dropped so two loads never overlap.
        retryHandler.removeCallbacksAndMessages(null);
        pendingPlacement = str;
        lastLoadTime = System.currentTimeMillis();
        // Both fields take the request start; each *Time accessor returns cacheDuration.
        cacheDuration = System.currentTimeMillis();
        AdEventReporter.reportAdRequest(
                "rewarded",
                getAdUnitKeys(),
                str,
                lastErrorCode,
                cacheDuration,
                statusText,
                z);
        statusText = "Ad is loading";
        // Only non-retry loads reset adLoaded and start performLoad, and only with a network.
        if (!z) {
            adLoaded = false;
            if (hasNetwork()) {
                performLoad();
            }
        }
    }

    public static void startActivityWithLog(Activity activity, Intent intent) {
        // Logs the call, then starts the activity unless the intent is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
