/*
 * Wraps an interstitial ad loader so mediation events reach one AdEventCallback and an analytics
 * report. getInstance picks a subclass by network type and caches the type 0 helper per ad unit
 * key. loadAd and requestAd start a load cycle and reset its flags. The anonymous BaseAd callback
 * then turns load, display, close, click and failure events into reports and listener calls, with
 * loadHandled letting one load outcome per cycle reach the listener. Load failures can schedule
 * backed-off retries on retryHandler, and showAd arms a ten-second watchdog that the display,
 * display-failure and close events cancel.
 */
package app.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import ads.mediation.AdController;
import ads.mediation.AdLifecycleHelper;
import ads.mediation.AdLog;
import ads.mediation.AdRestrictManager;
import ads.mediation.BaseAd;
import ads.mediation.AdmobInterstitialAdHelper;
import ads.mediation.BaseAdLoader;
import ads.mediation.MaxInterstitialAdHelper;
import ads.mediation.MaxSdkAdapter;

import app.ads.events.AdEventReporter;
import app.config.DeviceInfo;
import app.sdk.SdkCore;

import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class InterstitialAdHelper extends BaseAdLoader implements AdController {
    /**
     * Holds only the delayed retries posted by retryLoad. requestAd(String) clears it, so a new
     * request drops any pending retry.
     */
    private final Handler retryHandler = new Handler();
    /**
     * True once the current cycle has given the listener its load outcome, success or failure.
     * loadAd clears it only when loadOnly is false.
     */
    protected boolean loadHandled;
    /**
     * Set by retryLoad and cleared by requestAd(String). While it is set, load failures are
     * reported as idle instead of reaching the listener.
     */
    protected boolean reloading = false;
    /**
     * Cleared on each request. When true, a display failure is reported as an interrupt instead of
     * reaching the listener.
     */
    protected boolean dismissed = false;
    /**
     * Runs the display watchdog armed by showAd; resetDisplayState cancels it.
     */
    protected Handler displayCheckHandler;
    /**
     * Event sink for the mediation layer; in each callback the log line shows which event it
     * handles, whatever the method name says.
     */
    protected BaseAd adListener;
    /**
     * Gates retryLoad through shouldReloadOnNetwork. It is read from config here and in
     * refreshConfig, or set directly by setReloadEnabled.
     */
    protected boolean reloadEnabled;
    private AdEventCallback listener;
    /**
     * Returned by isAutoReloadEnabled, and refreshed together with reloadEnabled.
     */
    protected boolean reloadOnClose;
    /**
     * Per-key cache that holds only network type 0 helpers; other types are built afresh on every
     * getInstance call.
     */
    private static final HashMap instances = new HashMap<>(1);
    
    public InterstitialAdHelper(Activity activity, String adUnitKey) {
        super(activity, adUnitKey);
        loadHandled = false;
        displayCheckHandler = new Handler();
        reloadEnabled = isReloadAllowed("interstitial");
        reloadOnClose = isCloseReloadAllowed("interstitial");
        AdLog.dTagged("OxInterstitialAdHelper", "mReload : " + reloadEnabled);
        // The callback reads and writes this helper's state through the static accessors below,
        // passing InterstitialAdHelper.this.
        adListener = new BaseAd() {
            // Handles a load failure, as its log line shows.
            @Override
            public void onRequest(String adUnitId, String networkName, String errorMessage, String placementId, long requestTimestamp) {
                AdLog.dTagged("OxInterstitialAdHelper", "Ad failed to load for " + adUnitId + ", error info: " + errorMessage);
                AdLog.d2("onAdLoadFailed mAdStatus = " + InterstitialAdHelper.getAdStatus(InterstitialAdHelper.this) + ", isAllFailed : " + InterstitialAdHelper.isAllFailed(InterstitialAdHelper.this) + ",isReturn : " + loadHandled);
                // The listener hears a failure only when one is set, no retry is in flight, the
                // inherited loading flag is true and this cycle has not yet reported an outcome.
                // The other two branches report why it was skipped.
                if (listener != null && !reloading && canRetryLoad(InterstitialAdHelper.this) && !loadHandled) {
                    loadHandled = true;
                    statusText = "Ad load failed";
                    adSource = networkName;
                    AdEventReporter.reportAdFailed("interstitial", getAdTypeName(InterstitialAdHelper.this), placementId, errorMessage, requestTimestamp, getRequestTimestamp(InterstitialAdHelper.this));
                    listener.onAdLoadFailed(getAdList(InterstitialAdHelper.this).toString(), errorMessage);
                } else if (listener == null) {
                    AdEventReporter.reportListenerInterrupt("interstitial", getPlacementName(InterstitialAdHelper.this), placementId, "Ad_Failed", "listener is null", getFailElapsed(InterstitialAdHelper.this));
                } else {
                    AdEventReporter.reportListenerInterrupt("interstitial", getSessionId(InterstitialAdHelper.this), placementId, "Ad_Failed", "load status idle", getElapsedTime(InterstitialAdHelper.this));
                }
                // Retrying is independent of the listener. It needs the loading flag, and either
                // no cached active ad or a failed unit equal to the active one. A failure from
                // another unit while a different ad is cached does not retry.
                if (isLoadFailure(InterstitialAdHelper.this) && (!hasActiveAd(InterstitialAdHelper.this) || getLastAdId(InterstitialAdHelper.this).equals(adUnitId))) {
                    AdLog.dTagged("OxInterstitialAdHelper", "reloadOnLoadFailed");
                    retryLoad();
                }
            }

            // Handles a successful display. Setting loaded stops the watchdog from force-closing a
            // shown ad, and cancelAndReset cancels its timer and re-adds the tracker removed by
            // showAd.
            @Override
            public void onDisplayed(String adUnitId, String networkName, String placementId, String adUnitKey, String adTypeName, int adIndex, long timestamp, String sessionId, double duration) {
                AdLog.dTagged("OxInterstitialAdHelper", "Ad displayed for " + adUnitId);
                loaded = true;
                cancelAndReset(InterstitialAdHelper.this);
                statusText = "Ad has already shown";
                lastShowTime = System.currentTimeMillis();
                if (listener != null) {
                    AdEventReporter.reportAdImpression("interstitial", getAdUnitType(InterstitialAdHelper.this), networkName, placementId, adUnitKey, adTypeName, adIndex, timestamp, sessionId, duration, getDisplayTime(InterstitialAdHelper.this));
                    listener.onAdDisplayed();
                } else {
                    AdEventReporter.reportListenerInterrupt("interstitial", getShowPlacement(InterstitialAdHelper.this), networkName, "Ad_Show", "listener is null", getShowTime(InterstitialAdHelper.this));
                }
            }

            // Handles a display failure, as its log line shows. It then hands off to
            // reloadOnAdShowFail whether or not the listener was told.
            @Override
            public void onLoaded(String adUnitId, String errorMessage, String networkName, String placementId, String adUnitKey, String adTypeName, int adIndex, String sessionId, long timestamp) {
                AdLog.dTagged("OxInterstitialAdHelper", "Ad display failed for " + adUnitId + ", error info: " + errorMessage);
                cancelAndReset(InterstitialAdHelper.this);
                if (listener != null && !dismissed) {
                    AdEventReporter.reportAdShowFailed("interstitial", getClickAdUnit(InterstitialAdHelper.this), networkName, placementId, adUnitKey, adTypeName, adIndex, sessionId, errorMessage, timestamp, getAdDuration(InterstitialAdHelper.this));
                    listener.onAdDisplayFailed(getAdHistory(InterstitialAdHelper.this).toString(), errorMessage);
                } else {
                    AdEventReporter.reportListenerInterrupt("interstitial", getFailPlacement(InterstitialAdHelper.this), networkName, "Ad_Show_Failed", "listener is null", getFailTime(InterstitialAdHelper.this));
                }
                resetAdState(InterstitialAdHelper.this);
            }

            // Handles the ad closing; after the listener call or interrupt report, reloadOnAdClose
            // receives the "interstitial" type.
            @Override
            public void onHidden(String adUnitId, String networkName, String placementId, String adUnitKey, String adTypeName, int adIndex, long timestamp, String sessionId, double duration, long eventTimestamp) {
                AdLog.dTagged("OxInterstitialAdHelper", "Ad closed for " + adUnitId);
                cancelAndReset(InterstitialAdHelper.this);
                statusText = "Ad is close";
                if (listener != null) {
                    AdEventReporter.reportAdClose("interstitial", getClosePlacement(InterstitialAdHelper.this), networkName, placementId, adUnitKey, adTypeName, adIndex, timestamp, sessionId, duration, eventTimestamp, getCloseDuration(InterstitialAdHelper.this));
                    listener.onAdClosed();
                } else {
                    AdEventReporter.reportListenerInterrupt("interstitial", getShowFailPlacement(InterstitialAdHelper.this), networkName, "Ad_Close", "listener is null", getShowFailTime(InterstitialAdHelper.this));
                }
                endSession(InterstitialAdHelper.this, "interstitial");
            }

            // Handles a successful load. Zeroing retryCount makes the next failure back off from
            // the shortest delay again, e.g. 2 s when reloadInterval is at least 1.
            @Override
            public void onFailed(String adUnitId, String networkName, long loadTimestamp, String placementId, String adUnitKey, String adTypeName, int adIndex, long timestamp, String sessionId, double duration) {
                AdLog.dTagged("OxInterstitialAdHelper", "Ad loaded for " + adUnitId);
                retryCount = 0;
                // Only the first outcome of a cycle reaches the listener; a later success is
                // reported as idle.
                if (!loadHandled) {
                    statusText = "Ad load success";
                    loadHandled = true;
                    // Clears the failing network name stored by the failure path, which show
                    // status reports pass on as adSource.
                    adSource = "";
                    if (listener != null) {
                        AdEventReporter.reportAdLoaded("interstitial", getLoadPlacement(InterstitialAdHelper.this), networkName, loadTimestamp, placementId, adUnitKey, adTypeName, adIndex, timestamp, sessionId, duration, getLoadElapsed(InterstitialAdHelper.this));
                        listener.onAdLoaded();
                    } else {
                        AdEventReporter.reportListenerInterrupt("interstitial", getLoadFailPlacement(InterstitialAdHelper.this), networkName, "Ad_Loaded", "listener is null", getLoadTime(InterstitialAdHelper.this));
                    }
                } else {
                    AdEventReporter.reportListenerInterrupt("interstitial", getAdUnitName(InterstitialAdHelper.this), networkName, "Ad_Loaded", "load status idle", getRequestTime(InterstitialAdHelper.this));
                }
            }

            // Clicks ignore loadHandled and reloading; only a missing listener diverts them to an
            // interrupt report.
            @Override
            public void onClicked(String adUnitId, String networkName, String placementId, String adUnitKey, String adTypeName, int adIndex, String sessionId, double revenue) {
                AdLog.dTagged("OxInterstitialAdHelper", "Ad clicked for " + adUnitId);
                if (listener != null) {
                    AdEventReporter.reportAdClick("interstitial", getClickPlacement(InterstitialAdHelper.this), networkName, placementId, adUnitKey, adTypeName, adIndex, sessionId, revenue, getClickTime(InterstitialAdHelper.this));
                    listener.onAdClicked();
                } else {
                    AdEventReporter.reportListenerInterrupt("interstitial", getCloseAdType(InterstitialAdHelper.this), networkName, "Ad_Click", "listener is null", getCloseTime(InterstitialAdHelper.this));
                }
            }
        };
    }
    
    /**
     * Every long accessor in this class returns cacheDuration, which loadAd stamps with the
     * request start time, so each report gets that same timing value.
     */
    private static long getLoadTime(InterstitialAdHelper adHelper) {
        return adHelper.cacheDuration;
    }
    
    /**
     * This and the other unit and placement accessors return getAdUnitKeys(), so those report
     * arguments all carry the same string.
     */
    private static String getAdUnitName(InterstitialAdHelper adHelper) {
        return adHelper.getAdUnitKeys();
    }
    
    private static long getRequestTime(InterstitialAdHelper adHelper) {
        return adHelper.cacheDuration;
    }
    
    private void cancelDisplayCheck() {
        // Passing null removes every pending callback and message on this handler, so an armed
        // watchdog is dropped.
        displayCheckHandler.removeCallbacksAndMessages(null);
        AdLog.dTagged("OxInterstitialAdHelper", "cancel ads display check timer.");
    }
    
    /**
     * statusText holds the latest lifecycle text, e.g. "Ad is loading" right after loadAd.
     */
    private static String getAdStatus(InterstitialAdHelper adHelper) {
        return adHelper.statusText;
    }
    
    // Force-closes the ad screen if the ad has not reported its display within the delay.
    private void startDisplayCheck() {
        // Cancelling first keeps a single watchdog pending even if showAd runs twice.
        cancelDisplayCheck();
        long delay = 10000;
        AdLog.dTagged("OxInterstitialAdHelper", new StringBuilder().append("Check if ads are black or white after ").append(delay).append(" ms").toString());
        displayCheckHandler.postDelayed(() -> {
            AdLog.dTagged("OxInterstitialAdHelper", "mDisplayCalled: " + loaded);
            // loaded is set by onDisplayed and cleared by requestAd(String). A null activity skips
            // the forced close, including the listener call.
            if (!loaded && activity != null) {
                Intent mainActivityIntent = new Intent(activity, FullScreenAdHelperActivity.class);
                // CLEAR_TOP drops any activities stacked above an existing
                // FullScreenAdHelperActivity in the task.
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainActivityIntent.putExtra("is_finish", true);
                InterstitialAdHelper.startActivity(activity, mainActivityIntent);
                AdLog.dTagged("OxInterstitialAdHelper", "Ad display failed for " + unitId + ", error info: Ads black screen or white screen, forced to close.");
                if (listener != null) {
                    listener.onAdDisplayFailed(unitId, "Ads black screen or white screen, forced to close.");
                }
                MaxSdkAdapter.disableCoreSdkFlag(activity);
            }
        }, delay);
    }
    
    /**
     * Type 0 returns the cached MaxInterstitialAdHelper for the key, which keeps the Activity it
     * was first built with. Any other type returns a new AdmobInterstitialAdHelper each call, so
     * its listener and state live only in the returned reference.
     */
    public static InterstitialAdHelper getInstance(Activity activity, String adUnitKey) {
        if (SdkCore.getInstance().getNetworkType(activity) == 0) {
            InterstitialAdHelper adHelper = (InterstitialAdHelper) instances.get(adUnitKey);
            if (adHelper == null) {
                adHelper = new MaxInterstitialAdHelper(activity, adUnitKey);
                instances.put(adUnitKey, adHelper);
            }
            return adHelper;
        } else {
            return new AdmobInterstitialAdHelper(activity, adUnitKey);
        }
    }
    
    /**
     * isAllFailed, canRetryLoad and isLoadFailure all read the same inherited loading flag.
     */
    private static boolean isAllFailed(InterstitialAdHelper adHelper) {
        return adHelper.loading;
    }
    
    private static boolean canRetryLoad(InterstitialAdHelper adHelper) {
        return adHelper.loading;
    }
    
    public abstract void requestAd();
    
    /**
     * Undoes showAd. It re-adds the default tracker that showAd removed and cancels the display
     * watchdog.
     */
    private void resetDisplayState() {
        addDefaultTracker();
        cancelDisplayCheck();
    }
    
    /**
     * True for every subclass except MaxInterstitialAdHelper; retryLoad caps the retry count only
     * for these.
     */
    private boolean isDefaultHelper() {
        return !(this instanceof MaxInterstitialAdHelper);
    }
    
    private static String getAdTypeName(InterstitialAdHelper adHelper) {
        return adHelper.getAdUnitKeys();
    }
    
    private static long getRequestTimestamp(InterstitialAdHelper adHelper) {
        return adHelper.cacheDuration;
    }
    
    /**
     * Its toString() is the first argument the listener receives on a load failure.
     */
    private static List getAdList(InterstitialAdHelper adHelper) {
        return adHelper.adUnitIds;
    }
    
    private static String getPlacementName(InterstitialAdHelper adHelper) {
        return adHelper.getAdUnitKeys();
    }
    
    private static long getFailElapsed(InterstitialAdHelper adHelper) {
        return adHelper.cacheDuration;
    }
    
    private static String getSessionId(InterstitialAdHelper adHelper) {
        return adHelper.getAdUnitKeys();
    }
    
    private static long getElapsedTime(InterstitialAdHelper adHelper) {
        return adHelper.cacheDuration;
    }
    
    private static boolean isLoadFailure(InterstitialAdHelper adHelper) {
        return adHelper.loading;
    }
    
    private static boolean hasActiveAd(InterstitialAdHelper adHelper) {
        return adHelper.isActiveAdCached();
    }
    
    private static String getLastAdId(InterstitialAdHelper adHelper) {
        // Compared with the failing unit id in the load failure callback.
        return adHelper.activeAdKey;
    }
    
    private static void cancelAndReset(InterstitialAdHelper adHelper) {
        adHelper.resetDisplayState();
    }
    
    private static String getAdUnitType(InterstitialAdHelper adHelper) {
        return adHelper.getAdUnitKeys();
    }
    
    private static long getDisplayTime(InterstitialAdHelper adHelper) {
        return adHelper.cacheDuration;
    }
    
    private static String getShowPlacement(InterstitialAdHelper adHelper) {
        return adHelper.getAdUnitKeys();
    }
    
    private static long getShowTime(InterstitialAdHelper adHelper) {
        return adHelper.cacheDuration;
    }
    
    private static String getClickAdUnit(InterstitialAdHelper adHelper) {
        return adHelper.getAdUnitKeys();
    }
    
    private static long getAdDuration(InterstitialAdHelper adHelper) {
        return adHelper.cacheDuration;
    }
    
    private static List getAdHistory(InterstitialAdHelper ad) {
        return ad.adUnitIds;
    }
    
    private static String getFailPlacement(InterstitialAdHelper adHelper) {
        return adHelper.getAdUnitKeys();
    }
    
    private static long getFailTime(InterstitialAdHelper adHelper) {
        return adHelper.cacheDuration;
    }
    
    private static void resetAdState(InterstitialAdHelper adHelper) {
        adHelper.reloadOnAdShowFail();
    }
    
    private static String getClickPlacement(InterstitialAdHelper adHelper) {
        return adHelper.getAdUnitKeys();
    }
    
    private static String getLoadPlacement(InterstitialAdHelper adHelper) {
        return adHelper.getAdUnitKeys();
    }
    
    private static long getClickTime(InterstitialAdHelper adHelper) {
        return adHelper.cacheDuration;
    }
    
    private static String getCloseAdType(InterstitialAdHelper adHelper) {
        return adHelper.getAdUnitKeys();
    }
    
    private static long getCloseTime(InterstitialAdHelper adHelper) {
        return adHelper.cacheDuration;
    }
    
    private static String getClosePlacement(InterstitialAdHelper adHelper) {
        return adHelper.getAdUnitKeys();
    }
    
    private static long getCloseDuration(InterstitialAdHelper adHelper) {
        return adHelper.cacheDuration;
    }
    
    private static String getShowFailPlacement(InterstitialAdHelper adHelper) {
        return adHelper.getAdUnitKeys();
    }
    
    private static long getShowFailTime(InterstitialAdHelper adHelper) {
        return adHelper.cacheDuration;
    }
    
    private static void endSession(InterstitialAdHelper adHelper, String adType) {
        adHelper.reloadOnAdClose(adType);
    }
    
    private static long getLoadElapsed(InterstitialAdHelper adHelper) {
        return adHelper.cacheDuration;
    }
    
    private static String getLoadFailPlacement(InterstitialAdHelper adHelper) {
        return adHelper.getAdUnitKeys();
    }
    
    @Override
    public void refreshConfig() {
        super.refreshConfig();
        reloadEnabled = isReloadAllowed("interstitial");
        reloadOnClose = isCloseReloadAllowed("interstitial");
        AdLog.dTagged("OxInterstitialAdHelper", "OxRemoteConfigHelper Reload : " + reloadEnabled + ", CloseReload" + reloadOnClose);
    }
    
    /**
     * Called from requestAd(String) when loading is restricted. Without a listener nothing is
     * reported.
     */
    public void onLoadRestricted() {
        if (listener != null) {
            // lastLoadTime is stamped by loadAd.
            AdEventReporter.reportAdFailed("interstitial", getAdUnitKeys(), placementName, "Ad Load Restrict", elapsedSince(lastLoadTime), cacheDuration);
            listener.onAdLoadFailed(unitId, "Ad Load Restrict");
        }
    }
    
    /**
     * The show status report goes out whether or not a listener is set. The failure report and
     * listener call need one.
     */
    public void onShowRestricted() {
        AdEventReporter.reportAdShowWithStatus("interstitial", getAdUnitKeys(), placementName, "Ad Show Restrict", elapsedSince(lastFailTime), hasNetwork(), cacheDuration, adSource);
        if (listener != null) {
            AdEventReporter.reportAdFailed("interstitial", getAdUnitKeys(), placementName, "Ad Show Restrict", elapsedSince(lastLoadTime), cacheDuration);
            listener.onAdDisplayFailed(unitId, "Ad Show Restrict");
        }
    }
    
    /**
     * showAd removes this tracker, and resetDisplayState adds it back after display, display
     * failure or close.
     */
    public void addDefaultTracker() {
        addTracker(activity, "OxInterstitialAdHelper");
    }
    
    public void addTracker(Context context, String placementName) {
        AdLifecycleHelper.registerTracker(this, context, placementName);
    }
    
    /**
     * A null placement is passed on to requestAd.
     */
    public void reloadAd() {
        // Going through requestAd(String) drops pending retries and applies the load restriction
        // check.
        requestAd(null);
    }
    
    public void logAdEvent(String placementName, String statusText) {
        // Without a network the text is replaced by withFailReason(statusText); the caller's
        // string is unchanged.
        if (!hasNetwork()) {
            statusText = withFailReason(statusText);
        }
        AdEventReporter.reportAdShowWithStatus("interstitial", getAdUnitKeys(), placementName, statusText, elapsedSince(lastFailTime), hasNetwork(), cacheDuration, adSource);
    }
    
    // Retries with exponential backoff; the exponent is capped by the max retry attempt.
    public void retryLoad() {
        AdLog.d2("reloadOnLoadFailed isNetworkAvailable : " + DeviceInfo.isNetworkConnected(activity));
        // Without reloadEnabled and a connection nothing is scheduled and retryCount stays as it
        // is.
        if (shouldReloadOnNetwork() && DeviceInfo.isNetworkConnected(activity)) {
            reloading = true;
            retryCount++;
            // Non-Max helpers stop scheduling on the seventh attempt, yet retryCount still grows
            // and reloading stays true. Later load failures keep bypassing the listener until
            // requestAd(String) clears it. Max helpers keep retrying at the capped delay.
            if (retryCount <= 6 || !isDefaultHelper()) {
                AdLog.dTagged("OxInterstitialAdHelper", "mMaxRetryAttempt : " + reloadInterval + ", mRetryAttempt : " + retryCount);
                // The delay is 2^min(reloadInterval, retryCount) seconds, converted to
                // milliseconds. With reloadInterval 5, retry 3 waits 8000 ms and retry 7 waits
                // 32000 ms.
                long delaySeconds = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(reloadInterval, retryCount)));
                AdLog.dTagged("OxInterstitialAdHelper", "delayMillis : " + delaySeconds);
                InterstitialAdHelper self = this;
                // loadAd gets loadOnly true. As defined here, that stamps times and reports a
                // request but neither resets loadHandled nor calls requestAd().
                retryHandler.postDelayed(() -> self.loadAd(self.placementName, true), delaySeconds);
            }
        }
    }
    
    /**
     * Holds a single listener; a later call replaces it, and null diverts events to interrupt
     * reports.
     */
    public void setListener(AdEventCallback listener) {
        this.listener = listener;
    }
    
    public void setReloadEnabled(boolean reload) {
        reloadEnabled = reload;
    }
    
    /**
     * The tracker is removed and the watchdog armed before the show is reported. The display
     * events undo both, and placementName is kept as adType.
     */
    public void showAd(String placementName) {
        AdLog.dTagged("OxInterstitialAdHelper", "show ad");
        removeDefaultTracker();
        startDisplayCheck();
        adType = placementName;
        AdEventReporter.reportAdShowing("interstitial", getAdUnitKeys(), placementName, requestId, currentKey, cacheDuration, unitId);
    }
    
    public void removeDefaultTracker() {
        removeTracker(activity, "OxInterstitialAdHelper");
    }
    
    public void removeTracker(Context context, String placementName) {
        AdLifecycleHelper.unregisterTracker(this, context, placementName);
    }
    
    @Override
    public void resetFailTime(String placementName, String statusText) {
        // Only the exact text "Ad Not Ready" gets the failure reason. The base class then receives
        // the possibly rewritten text after the report.
        if ("Ad Not Ready".equals(statusText)) {
            statusText = withFailReason(statusText);
        }
        AdEventReporter.reportAdShowWithStatus("interstitial", getAdUnitKeys(), placementName, statusText, elapsedSince(lastFailTime), hasNetwork(), cacheDuration, adSource);
        super.resetFailTime(placementName, statusText);
    }
    
    @Override
    public boolean isAutoReloadEnabled() {
        // Exposes the close-reload config flag.
        return reloadOnClose;
    }
    
    @Override
    public boolean shouldReloadOnNetwork() {
        return reloadEnabled;
    }
    
    @Override
    public void requestAd(String placementName) {
        AdLog.dTagged("OxInterstitialAdHelper", "Loading ad for " + unitId);
        // Clearing retries first lets a manual request replace a scheduled one, even when the
        // request then turns out restricted.
        retryHandler.removeCallbacksAndMessages(null);
        if (AdRestrictManager.getInstance().isRestrictedForLoad("interstitial")) {
            AdLog.dTagged("OxInterstitialAdHelper", "Load ad Restrict " + unitId);
            onLoadRestricted();
        } else {
            // Flags are cleared only when the request proceeds; a restricted request leaves
            // reloading, dismissed and loaded as they were.
            reloading = false;
            dismissed = false;
            loaded = false;
            super.requestAd(placementName);
        }
    }
    
    @Override
    public void loadAd(String placementName, boolean loadOnly) {
        AdLog.dTagged("OxInterstitialAdHelper", "Loading ad for " + unitId);
        pendingPlacement = placementName;
        lastLoadTime = System.currentTimeMillis();
        cacheDuration = System.currentTimeMillis();
        // Reports the request with the previous statusText and lastErrorCode before marking the
        // status as loading.
        AdEventReporter.reportAdRequest("interstitial", getAdUnitKeys(), placementName, lastErrorCode, cacheDuration, statusText, loadOnly);
        statusText = "Ad is loading";
        // With loadOnly false, loadHandled is reset so this cycle's outcome can reach the
        // listener. With no network nothing is requested.
        if (!loadOnly) {
            loadHandled = false;
            if (hasNetwork()) {
                requestAd();
            }
        }
    }
    
    /**
     * Logs the call, then ignores a null intent instead of passing it to Activity.startActivity.
     */
    public static void startActivity(Activity activity, Intent data) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (data == null) {
            return;
        }
        activity.startActivity(data);
    }
}
