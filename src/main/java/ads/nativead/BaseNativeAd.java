package ads.nativead;

import android.app.Activity;
import android.view.ViewGroup;

import ads.mediation.AdLoadable;
import ads.mediation.AdLog;
import ads.mediation.AdRestrictManager;
import ads.mediation.AppExecutors;
import ads.mediation.BaseAdListener2;
import ads.mediation.BaseAdLoader;

import app.ads.events.AdEventReporter;

import app.config.DeviceInfo;

import java.util.concurrent.TimeUnit;

/**
 * Abstract base for all native-ad loaders. Extends {@link BaseAdLoader} and adds
 * restriction checks, event reporting, layout binding via {@link NativeAdConfig}
 * and retry with exponential back-off.
 */
public abstract class BaseNativeAd extends BaseAdLoader implements AdLoadable {

    /** User-facing callback — set via {@link #setListener(NativeAdCallback)}. */
    private NativeAdCallback listener;

    /** Layout config — set via {@link #setLayoutIds(NativeAdConfig)}. */
    protected NativeAdConfig layoutIds;

    /** Set while reloading after a failed load; suppresses repeated failure reports. */
    protected boolean loadFailed = false;

    /** Whether a failed native load is reloaded. */
    protected boolean nativeEnabled = isReloadAllowed("native");

    /** Set by {@link #destroy()}; cleared by a fresh {@link #requestAd(String)}. */
    private boolean destroyed = false;

    /** The delayed reload posted by {@link #scheduleReload()}. */
    private final Runnable reloadRunnable = () -> loadAd(placementName, true);

    /**
     * Inner {@link BaseAdListener2} implementation that reports SDK events
     * and dispatches them to {@link #listener}.
     */
    protected BaseAdListener2 eventListener = new BaseAdListener2() {

        @Override
        public void onDisplayed(String adLabel, String creativeId, String requestId,
                                String adUnit, String advertiser, int slotId,
                                long price, String adType, double revenue) {
            AdLog.dTagged("OxNativeAd", "Ad displayed for " + adLabel);
            statusText = "Ad has already shown";
            // onAdClosed measures the close duration from this time.
            lastShowTime = System.currentTimeMillis();
            if (listener != null) {
                AdEventReporter.reportAdImpression("native",
                        getAdUnitKeys(), creativeId, requestId,
                        adUnit, advertiser, slotId, price, adType, revenue,
                        cacheDuration);
                listener.onAdDisplayed();
            }
        }

        @Override
        public void onFailed(String adLabel, String creativeId, long adId,
                             String adUnit, String advertiser, String adType,
                             int slotId, long price, String adSubType,
                             double revenue) {
            AdLog.dTagged("OxNativeAd", "Ad loaded for " + adLabel);
            // requestId and currentKey are read back by showAd's showing report.
            requestId = advertiser;
            currentKey = adSubType;
            statusText = "Ad load success";
            adSource = "";
            AppExecutors.getInstance().getMainHandler().removeCallbacks(reloadRunnable);
            if (listener != null) {
                // This reset only runs when a listener is attached. Without a listener, retryCount
                // keeps growing across loads.
                retryCount = 0; // reset on success
                AdEventReporter.reportAdLoaded("native",
                        getAdUnitKeys(), creativeId, adId,
                        adUnit, advertiser, adType, slotId, price, adSubType, revenue,
                        cacheDuration);
                listener.onAdLoaded();
            }
        }

        @Override
        public void onHidden(String adLabel, String creativeId, String requestId,
                             String adUnit, String advertiser, int slotId,
                             long price, String adType, double revenue,
                             long duration) {
            if (listener != null) {
                AdEventReporter.reportAdClose("native",
                        getAdUnitKeys(), creativeId, requestId,
                        adUnit, advertiser, slotId, price, adType, revenue,
                        duration, cacheDuration);
                listener.onAdClosed();
            }
        }

        @Override
        public void onRequest(String adLabel, String errorMsg, String errorCode,
                              String adUnit, long requestId) {
            AdLog.dTagged("OxNativeAd", "Ad failed to load for " + adLabel + ", error info: " + errorCode);
            statusText = "Ad load failed";
            adSource = errorMsg;
            // Only the first failure of a load is reported. Retries set loadFailed, so later
            // failures skip the report and callback, but each one still reaches scheduleReload.
            if (listener != null && !loadFailed) {
                AdEventReporter.reportAdFailed("native",
                        getAdUnitKeys(), adUnit, errorCode,
                        requestId, cacheDuration);
                // Passes the whole configured id list as the unit, not the single id that failed.
                listener.onAdLoadFailed(adUnitIds.toString(), errorCode);
            }
            // Runs whether or not a listener is attached; scheduleReload skips destroyed loaders.
            scheduleReload();
        }

        @Override
        public void onClicked(String adLabel, String creativeId, String requestId,
                              String adUnit, String advertiser, int slotId,
                              String adType, double revenue) {
            AdLog.dTagged("OxNativeAd", "Ad clicked for " + adLabel);
            if (listener != null) {
                AdEventReporter.reportAdClick("native",
                        getAdUnitKeys(), creativeId, requestId,
                        adUnit, advertiser, slotId, adType, revenue,
                        cacheDuration);
                listener.onAdClicked();
            }
        }

        @Override
        public void onLoaded(String adUnitId, String message, String requestKey, String extra, String networkName, String waterfallName, int wfRespsCount, String creativeId, long durationMs) {
            // Display failures of this format are not reported by its helpers.
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (listener != null) {
                listener.onAdExpired();
            }
        }
    };

    public BaseNativeAd(Activity activity, String adType) {
        super(activity, adType);
    }

    // ── Loading ───────────────────────────────────────────────────────────

    /** Public entry point to start loading with no placement name. */
    public void requestLoad() {
        requestAd(null);
    }

    /**
     * Skips the load when loading is restricted; otherwise clears {@link #loadFailed}
     * and delegates to {@link BaseAdLoader#requestAd(String)}.
     */
    @Override
    public void requestAd(String entityId) {
        if (AdRestrictManager.getInstance().isRestrictedForLoad("native")) {
            AdLog.dTagged("OxNativeAd", "Load ad Restrict " + unitId);
            reportLoadRestricted();
        } else {
            // A fresh request clears the retry state, so its first failure is reported again.
            loadFailed = false;
            destroyed = false;
            super.requestAd(entityId);
        }
    }

    /** Marks the ad as loading and reports the request. */
    @Override
    public void loadAd(String placementName, boolean isReload) {
        AdLog.dTagged("OxNativeAd", "Loading ad for " + unitId);
        statusText = "Ad is loading";
        lastLoadTime = System.currentTimeMillis();
        // cacheDuration holds the load start time in epoch ms. Every later report for this load
        // carries it.
        cacheDuration = System.currentTimeMillis();
        AdEventReporter.reportAdRequestSimple("native", getAdUnitKeys(), placementName, cacheDuration);
    }

    /** Called when a restriction blocks the pending load. */
    public void reportLoadRestricted() {
        if (listener != null) {
            // This label is used as both the error code in the report and the callback argument.
            String timestamp = "Ad Load Restrict";
            AdEventReporter.reportAdFailed("native",
                    getAdUnitKeys(), placementName, timestamp,
                    elapsedSince(lastLoadTime), cacheDuration);
            listener.onAdLoadFailed(unitId, timestamp);
        }
    }

    /** Called when a restriction blocks showing the ad. */
    public void reportShowRestricted() {
        String timestamp = "Ad Show Restrict";
        AdEventReporter.reportAdShowWithStatus("native",
                getAdUnitKeys(), placementName, timestamp,
                elapsedSince(lastFailTime), hasNetwork(),
                cacheDuration, adSource);
        if (listener != null) {
            AdEventReporter.reportAdFailed("native",
                    getAdUnitKeys(), placementName, timestamp,
                    elapsedSince(lastLoadTime), cacheDuration);
            listener.onAdDisplayFailed(unitId, timestamp);
        }
    }

    // ── Retry ─────────────────────────────────────────────────────────────

    /** True unless this is a {@link NoRetryAdHelper}, whose retries are not capped. */
    private boolean isRetryAllowed() {
        return !(this instanceof NoRetryAdHelper);
    }

    /**
     * Exponential back-off retry after a failed load. Caps at 6 retries unless
     * {@link #isRetryAllowed()} is false. Skips if reloading is disabled or there
     * is no network connectivity.
     */
    public void scheduleReload() {
        AdLog.d2("reloadOnLoadFailed isNetworkAvailable : "
                + DeviceInfo.isNetworkConnected(activity));

        // When destroyed, reload is off or there is no connection, nothing is counted and
        // loadFailed keeps its value.
        if (destroyed || !shouldReloadOnNetwork() || !DeviceInfo.isNetworkConnected(activity)) {
            return;
        }

        loadFailed = true;
        retryCount++;

        // Cap at 6 retries max.
        if (retryCount <= 6 || !isRetryAllowed()) {
            long delayMs = TimeUnit.SECONDS.toMillis(
                    (long) Math.pow(2.0, Math.min(reloadInterval, retryCount)));

            // Removes only this loader's pending reload. At most one reload from here stays queued.
            AppExecutors.getInstance().getMainHandler().removeCallbacks(reloadRunnable);
            AppExecutors.getInstance().getMainHandler().postDelayed(
                    reloadRunnable,
                    delayMs);
        }
    }

    /**
     * Records the placement and reports that the ad is being shown.
     */
    public void showAd(ViewGroup container, String placementName) {
        AdLog.dTagged("OxNativeAd", "show ad for " + unitId);
        // The adType field is overwritten with the placement name. The paid-event revenue report
        // uses this value.
        adType = placementName;
        AdEventReporter.reportAdShowing("native",
                getAdUnitKeys(), placementName,
                requestId, currentKey, cacheDuration, unitId);
    }

    /** Reports the show status, adding the failure reason when the ad is not ready. */
    @Override
    public void resetFailTime(String placementName, String status) {
        // Only "Ad Not Ready" gets the failure reason appended. A null status passes through
        // unchanged.
        String finalStatus = "Ad Not Ready".equals(status) ? withFailReason(status) : status;
        AdEventReporter.reportAdShowWithStatus("native",
                getAdUnitKeys(), placementName, finalStatus,
                elapsedSince(lastFailTime), hasNetwork(),
                cacheDuration, adSource);
        super.resetFailTime(placementName, finalStatus);
    }

    /** Clears the listener and marks the ad idle. */
    @Override
    public void destroy() {
        super.destroy();
        destroyed = true;
        AppExecutors.getInstance().getMainHandler().removeCallbacks(reloadRunnable);
        AdLog.dTagged("OxNativeAd", "destroy ad for " + unitId);
        // Cleared after super.destroy. Later SDK callbacks still update the status fields but
        // report and dispatch nothing.
        listener = null;
        statusText = "Ad is idle";
    }

    // ── Callback bridge ───────────────────────────────────────────────────

    /** Set the user-facing callback that receives all SDK events. */
    public void setListener(NativeAdCallback cb) {
        listener = cb;
    }

    /** Bind the native-ad XML layout to this loader. */
    public void setLayoutIds(NativeAdConfig config) {
        layoutIds = config;
    }

    @Override
    public boolean shouldReloadOnNetwork() {
        // nativeEnabled is read once, when the loader is constructed.
        return nativeEnabled;
    }
}
