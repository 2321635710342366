/*
 * Shared base for banner formats. createBannerAd picks a MaxBannerAdHelper or an AdmobBannerAd
 * from the network type SdkCore reports. requestAd refuses to load while AdRestrictManager
 * restricts banner loads, and the notify methods report such refusals. loadAd stamps the request
 * times and showBannerIn records the placement; AdmobBannerAd calls super.loadAd first and
 * super.showBannerIn last. The adEventListener field turns network-level signals into report calls
 * plus BannerListener callbacks, and it updates the status, request id, mediation and error fields
 * that the static accessors expose.
 */
package ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

import ads.mediation.AdLog;
import ads.mediation.AdRestrictManager;
import ads.mediation.BaseAdLoader;
import ads.mediation.RewardedAdSignals;

import ads.config.AdConfig;

import display.AdDisplay;

import app.ads.events.AdEventReporter;

import app.sdk.SdkCore;

public abstract class BannerAdBase extends BaseAdLoader implements AdDisplay {
    /**
     * Network type 0 selects MaxBannerAdHelper; any other value selects AdmobBannerAd.
     */
    public static BannerAdBase createBannerAd(Activity activity, String adUnitId) {
        return (SdkCore.getInstance().getNetworkType(activity) == 0) ? new MaxBannerAdHelper(activity, adUnitId) : new AdmobBannerAd(activity, adUnitId);
    }

    /**
     * When false, AdmobBannerAd.getAdSize falls back to the fixed banner size.
     */
    protected boolean enabled = true;

    /**
     * May be null; most forwards and reports below are skipped while it is.
     */
    private BannerListener listener;

    /**
     * With no listener set, a refused load is neither reported nor notified; only requestAd's log
     * line records it.
     */
    public void notifyLoadRestricted() {
        if (this.listener != null) {
            AdEventReporter.reportAdFailed("banner", this.getAdUnitKeys(), this.placementName, "Ad Load Restrict", this.elapsedSince(this.lastLoadTime), this.cacheDuration);
            this.listener.onAdLoadFailed(this.unitId, "Ad Load Restrict");
        }
    }

    /**
     * The show-status report is always sent; the failure report and onAdDisplayFailed need a
     * listener.
     */
    public void notifyShowRestricted() {
        AdEventReporter.reportAdShowWithStatus("banner", this.unitId, this.placementName, "Ad Show Restrict", this.elapsedSince(this.lastFailTime), this.hasNetwork(), this.cacheDuration, this.adSource);
        if (this.listener != null) {
            AdEventReporter.reportAdFailed("banner", this.getAdUnitKeys(), this.placementName, "Ad Show Restrict", this.elapsedSince(this.lastLoadTime), this.cacheDuration);
            this.listener.onAdDisplayFailed(this.unitId, "Ad Show Restrict");
        }
    }

    /**
     * Passes a null placement through requestAd, so the load restriction check still applies.
     */
    public void reloadAd() {
        this.requestAd((String) null);
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public BannerAdBase(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    /**
     * adType must be set here before the report, since AdmobBannerAd's callbacks later send it as
     * the placement key.
     */
    public void showBannerIn(ViewGroup adContainer, String selfMedia) {
        AdLog.dTagged("OxBannerAd", "show ad for " + this.unitId);
        this.adType = selfMedia;
        AdEventReporter.reportAdShowing("banner", this.getAdUnitKeys(), selfMedia, this.requestId, this.currentKey, this.cacheDuration, this.unitId);
    }

    /**
     * Only the exact reason "Ad Not Ready" is enriched through withFailReason; any other reason,
     * null included, is reported unchanged before super handles it.
     */
    @Override
    public void resetFailTime(String placementName, String error) {
        if ("Ad Not Ready".equals(error)) {
            error = this.withFailReason(error);
        }

        AdEventReporter.reportAdShowWithStatus("banner", this.getAdUnitKeys(), placementName, error, this.elapsedSince(this.lastFailTime), this.hasNetwork(), this.cacheDuration, this.adSource);
        super.resetFailTime(placementName, error);
    }

    /**
     * The restriction check comes before super, so a restricted request never reaches the loader.
     */
    @Override
    public void requestAd(String placementName) {
        AdRestrictManager restrictManager = AdRestrictManager.getInstance();

        if (restrictManager.isRestrictedForLoad("banner")) {
            AdLog.dTagged("OxBannerAd", "Load ad Restrict " + this.unitId);
            this.notifyLoadRestricted();
            return;
        }

        super.requestAd(placementName);
    }

    /**
     * Both fields get the start time from separate clock reads. cacheDuration keeps its value
     * until the next loadAd, while the load result handlers below re-stamp lastLoadTime.
     */
    @Override
    public void loadAd(String selfMedia, boolean isStartShow) {
        AdLog.dTagged("OxBannerAd", "Loading ad for " + this.unitId);
        this.statusText = "Ad is loading";
        this.lastLoadTime = System.currentTimeMillis();
        this.cacheDuration = System.currentTimeMillis();
        AdEventReporter.reportAdRequestSimple("banner", this.adUnitIds.toString(), selfMedia, this.cacheDuration);
    }

    /**
     * These static setters and getters let the anonymous adEventListener reach this instance's
     * fields; several names share one field, e.g. setStatusMessage, setShownStatus and
     * setLoadStatus all write statusText.
     */
    public static String setRequestId(BannerAdBase ad, String value) {
        return ad.requestId = value;
    }

    public static String setStatusMessage(BannerAdBase ad, String value) {
        return ad.statusText = value;
    }

    public static String setMediationName(BannerAdBase ad, String value) {
        return ad.currentKey = value;
    }

    public static String setErrorDetail(BannerAdBase ad, String value) {
        return ad.adSource = value;
    }

    public static long setLoadTime(BannerAdBase ad, long value) {
        return ad.lastLoadTime = value;
    }

    /**
     * Both this and getFailedRequestId return getAdUnitKeys, so the load-failed callback gets the
     * key list rather than the failing unit id.
     */
    public static String getFailedAdUnitId(BannerAdBase ad) {
        return ad.getAdUnitKeys();
    }

    public static long getFailedLoadTime(BannerAdBase ad) {
        return ad.cacheDuration;
    }

    public static String getFailedRequestId(BannerAdBase ad) {
        return ad.getAdUnitKeys();
    }

    public static String setShownStatus(BannerAdBase ad, String value) {
        return ad.statusText = value;
    }

    public static String getShownAdUnitId(BannerAdBase ad) {
        return ad.getAdUnitKeys();
    }

    public static long getShownTime(BannerAdBase ad) {
        return ad.cacheDuration;
    }

    public static String setLoadStatus(BannerAdBase ad, String value) {
        return ad.statusText = value;
    }

    public static String getClickedAdUnitId(BannerAdBase ad) {
        return ad.getAdUnitKeys();
    }

    public static long getClickedTime(BannerAdBase ad) {
        return ad.cacheDuration;
    }

    public static String getDisplayedAdUnitId(BannerAdBase ad) {
        return ad.getAdUnitKeys();
    }

    public static long getDisplayedTime(BannerAdBase ad) {
        return ad.cacheDuration;
    }

    public static String setLoadDetail(BannerAdBase ad, String value) {
        return ad.adSource = value;
    }

    public static long setLoadTimestamp(BannerAdBase ad, long value) {
        return ad.lastLoadTime = value;
    }

    public static BannerListener getListener(BannerAdBase ad) {
        return ad.listener;
    }

    public static String getLoadAdUnitId(BannerAdBase ad) {
        return ad.getAdUnitKeys();
    }

    public static long getLoadRequestTime(BannerAdBase ad) {
        return ad.cacheDuration;
    }

    public static String getImpressionAdUnitId(BannerAdBase ad) {
        return ad.getAdUnitKeys();
    }

    public static long getImpressionTime(BannerAdBase ad) {
        return ad.cacheDuration;
    }

    /**
     * Bridges network callbacks to BannerListener, and each forward is skipped when no listener is
     * set. Forwarding pairs: onAdStarted to onAdVisible, onAdEnded to onAdHidden, onFailed
     * (loaded) to onAdLoaded, onRequest (load failed) to onAdLoadFailed, onClicked to onAdClicked,
     * onAdOpened to onAdExpired, onDisplayed to onAdDisplayed.
     */
    protected RewardedAdSignals adEventListener = new RewardedAdSignals() {
        @Override
        public void onAdStarted() {
            if (BannerAdBase.getListener(BannerAdBase.this) == null) {
                return;
            }

            BannerAdBase.getListener(BannerAdBase.this).onAdVisible();
        }

        @Override
        public void onAdEnded() {
            if (BannerAdBase.getListener(BannerAdBase.this) == null) {
                return;
            }

            BannerAdBase.getListener(BannerAdBase.this).onAdHidden();
        }

        // Load-success handler. The request id, mediation name, status, cleared adSource and new
        // lastLoadTime are written before the listener check, so they update even with no
        // BannerListener.
        @Override
        public void onFailed(String adUnitId, String adUnitKey, long loadId, String errorCode, String requestId, String mediationId, int penalty, long cooldown, String mediationName, double precision) {
            AdLog.dTagged("OxBannerAd", "Ad loaded for " + adUnitId);
            BannerAdBase.setRequestId(BannerAdBase.this, requestId);
            BannerAdBase.setMediationName(BannerAdBase.this, mediationName);
            BannerAdBase.setLoadStatus(BannerAdBase.this, "Ad load success");
            BannerAdBase.setLoadDetail(BannerAdBase.this, "");
            BannerAdBase.setLoadTimestamp(BannerAdBase.this, System.currentTimeMillis());
            if (BannerAdBase.getListener(BannerAdBase.this) != null) {
                AdEventReporter.reportAdLoaded("banner", BannerAdBase.getLoadAdUnitId(BannerAdBase.this), adUnitKey, loadId, errorCode, requestId, mediationId, penalty, cooldown, mediationName, precision, BannerAdBase.getLoadRequestTime(BannerAdBase.this));
                BannerAdBase.getListener(BannerAdBase.this).onAdLoaded();
            }
            // Runs whether or not a listener exists: under the memory limit a freshly loaded
            // banner is hidden at once, and showBannerIn refuses to attach it.
            if (AdConfig.isLimited("banner")) {
                BannerAdBase.this.hideAd();
                AdEventReporter.reportMemoryLimited("banner", BannerAdBase.getImpressionAdUnitId(BannerAdBase.this), adUnitKey, BannerAdBase.getImpressionTime(BannerAdBase.this));
            }
        }

        // The listener check comes first, so without a BannerListener a close is not reported.
        @Override
        public void onHidden(String adUnitId, String adUnitKey, String mediationId, String instanceId, String networkId, int reason, long duration, String errorCode, double penalty, long adKey) {
            if (BannerAdBase.getListener(BannerAdBase.this) == null) {
                return;
            }

            AdEventReporter.reportAdClose("banner", BannerAdBase.getDisplayedAdUnitId(BannerAdBase.this), adUnitKey, mediationId, instanceId, networkId, reason, duration, errorCode, penalty, adKey, BannerAdBase.getDisplayedTime(BannerAdBase.this));
            BannerAdBase.getListener(BannerAdBase.this).onAdClosed();
        }

        // Load-failure handler: errorCode goes into adSource and lastLoadTime is re-stamped even
        // with no listener.
        @Override
        public void onRequest(String adUnitId, String errorCode, String errorDetail, String requestId, long elapsed) {
            AdLog.dTagged("OxBannerAd", "Ad failed to load for " + adUnitId + ", error info: " + errorDetail);
            BannerAdBase.setStatusMessage(BannerAdBase.this, "Ad load failed");
            BannerAdBase.setErrorDetail(BannerAdBase.this, errorCode);
            BannerAdBase.setLoadTime(BannerAdBase.this, System.currentTimeMillis());
            if (BannerAdBase.getListener(BannerAdBase.this) != null) {
                AdEventReporter.reportAdFailed("banner", BannerAdBase.getFailedAdUnitId(BannerAdBase.this), requestId, errorDetail, elapsed, BannerAdBase.getFailedLoadTime(BannerAdBase.this));
                BannerAdBase.getListener(BannerAdBase.this).onAdLoadFailed(BannerAdBase.getFailedRequestId(BannerAdBase.this), errorDetail);
            }
        }

        // The click is reported only when a BannerListener is set.
        @Override
        public void onClicked(String adUnitId, String adUnitKey, String instanceId, String mediationId, String networkId, int penalty, String cooldown, double precision) {
            AdLog.dTagged("OxBannerAd", "Ad clicked for " + adUnitId);
            if (BannerAdBase.getListener(BannerAdBase.this) != null) {
                AdEventReporter.reportAdClick("banner", BannerAdBase.getClickedAdUnitId(BannerAdBase.this), adUnitKey, instanceId, mediationId, networkId, penalty, cooldown, precision, BannerAdBase.getClickedTime(BannerAdBase.this));
                BannerAdBase.getListener(BannerAdBase.this).onAdClicked();
            }
        }

        @Override
        public void onLoaded(String adUnitId, String message, String requestKey, String extra, String networkName, String waterfallName, int wfRespsCount, String creativeId, long durationMs) {
            // Display failures of this format are not reported by its helpers.
        }

        @Override
        public void onAdOpened() {
            if (BannerAdBase.getListener(BannerAdBase.this) == null) {
                return;
            }

            BannerAdBase.getListener(BannerAdBase.this).onAdExpired();
        }

        // The status changes to shown even with no listener; the impression report needs one.
        @Override
        public void onDisplayed(String adUnitId, String adUnitKey, String instanceId, String mediationId, String networkId, int penalty, long cooldown, String error, double duration) {
            AdLog.dTagged("OxBannerAd", "Ad displayed for " + adUnitId);
            BannerAdBase.setShownStatus(BannerAdBase.this, "Ad has already shown");
            if (BannerAdBase.getListener(BannerAdBase.this) != null) {
                AdEventReporter.reportAdImpression("banner", BannerAdBase.getShownAdUnitId(BannerAdBase.this), adUnitKey, instanceId, mediationId, networkId, penalty, cooldown, error, duration, BannerAdBase.getShownTime(BannerAdBase.this));
                BannerAdBase.getListener(BannerAdBase.this).onAdDisplayed();
            }
        }
    };
}
