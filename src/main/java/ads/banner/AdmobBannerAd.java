/*
 * Drives a Google Mobile Ads banner through a list of ad unit ids. loadAd resets the index to -1
 * and calls loadNextAd, which builds a fresh AdView for the next id and requests it. The shared
 * adListener turns each SDK callback into an AdEventReporter call plus a call on the inherited
 * adEventListener, and a failed load calls loadNextAd again until the last id has been tried.
 * showBannerIn moves the current AdView into a container, and if the previous unit's view was
 * visible when the next one was requested, onAdLoaded puts the new view into that same container.
 * The static accessors let the anonymous listeners read inherited fields, and several differently
 * named ones return the same field.
 */
package ads.banner;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import ads.mediation.AdEventListener;
import ads.mediation.AdLog;
import ads.mediation.AdRestrictManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import ads.config.AdConfig;

import app.ads.events.AdEventReporter;

import java.util.List;

public class AdmobBannerAd extends BannerAdBase {
    /**
     * Each accessor returns the field in its body, whatever its name says; getShownStartTime and
     * getPaidEventTime both return cacheDuration, which the base loadAd sets to the request's
     * start time.
     */
    public static long elapsedSinceLoad(AdmobBannerAd ad, long time) {
        return ad.elapsedSince(time);
    }

    public static String getAdUnitIdForFailure(AdmobBannerAd ad) {
        return ad.placementName;
    }

    public static long getLoadStartTime(AdmobBannerAd ad) {
        return ad.lastLoadTime;
    }

    public static long getShownStartTime(AdmobBannerAd ad) {
        return ad.cacheDuration;
    }

    /**
     * lastErrorCode is the index into adUnitIds that loadNextAd advances: -1 right after loadAd, 0
     * during the first request.
     */
    public static int getRequestIndex(AdmobBannerAd ad) {
        return ad.lastErrorCode;
    }

    public static List getAdUnitIds(AdmobBannerAd ad) {
        return ad.adUnitIds;
    }

    public static void advanceToNextAdUnit(AdmobBannerAd ad) {
        ad.loadNextAd();
    }

    public static String getAdUnitIdForLoad(AdmobBannerAd ad) {
        return ad.placementName;
    }

    public static long getLoadRequestStart(AdmobBannerAd ad) {
        return ad.lastLoadTime;
    }

    public static long getLoadedTime(AdmobBannerAd ad) {
        return ad.cacheDuration;
    }

    public static String getAdUnitIdForLoaded(AdmobBannerAd ad) {
        return ad.placementName;
    }

    public static long getLoadedStartTime(AdmobBannerAd ad) {
        return ad.lastLoadTime;
    }

    public static long getPaidEventTime(AdmobBannerAd ad) {
        return ad.cacheDuration;
    }

    public static String getAdUnitIdForPaid(AdmobBannerAd ad) {
        return ad.placementName;
    }

    public static long getClickTime(AdmobBannerAd ad) {
        return ad.cacheDuration;
    }

    public static long getClickRequestTime(AdmobBannerAd ad) {
        return ad.cacheDuration;
    }

    public static String getMediationForClick(AdmobBannerAd ad) {
        return ad.adType;
    }

    public static String getAdUnitIdForImpression(AdmobBannerAd ad) {
        return ad.placementName;
    }

    public static long getImpressionLoadTime(AdmobBannerAd ad) {
        return ad.cacheDuration;
    }

    public static long getImpressionRequestTime(AdmobBannerAd ad) {
        return ad.cacheDuration;
    }

    public static String getMediationForImpression(AdmobBannerAd ad) {
        return ad.adType;
    }

    public static String getAdUnitIdForClosed(AdmobBannerAd ad) {
        return ad.placementName;
    }

    /**
     * Unlike the other closed-time accessors, this one returns the inherited lastShowTime.
     */
    public static long getClosedLoadTime(AdmobBannerAd ad) {
        return ad.lastShowTime;
    }

    public static long getClosedTime(AdmobBannerAd ad) {
        return ad.cacheDuration;
    }

    public static long getClosedRequestTime(AdmobBannerAd ad) {
        return ad.cacheDuration;
    }

    public static String getAdUnitIdForShown(AdmobBannerAd ad) {
        return ad.placementName;
    }

    public static long elapsedSinceShown(AdmobBannerAd ad, long time) {
        return ad.elapsedSince(time);
    }

    /**
     * Falls back to the fixed AdSize.BANNER unless the context is an Activity and enabled is true.
     * Otherwise the width in dp is widthPixels / density, truncated, e.g. 1080 px at density 2.75
     * gives 392.7, passed as 392 to the anchored adaptive size for the current orientation.
     */
    public final AdSize getAdSize(Context activityContext) {
        if (!(activityContext instanceof Activity) || !this.enabled) {
            return AdSize.BANNER;
        }

        Display display = ((Activity) activityContext).getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activityContext, (int) ((float) displayMetrics.widthPixels / displayMetrics.density));
    }

    /**
     * When true, showBannerIn resumes the view before showing it; resumeAd sets it and no code
     * here clears it.
     */
    public boolean resumeOnShow = true;

    /**
     * Replaced by a new AdView on every loadNextAd call, and the old one is destroyed, so a
     * reference kept from an earlier read may point at a destroyed view.
     */
    public AdView adView;

    /** The container of the previous unit's shown view, while the next unit loads. */
    private ViewGroup shownContainer;

    public static AdView getAdView(AdmobBannerAd ad) {
        return ad.adView;
    }

    /**
     * Sends the adapter class name from the current response, or "unknown" when there is no view
     * or no response yet; the two time arguments are both cacheDuration.
     */
    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue value) {
            String mediationAdapterClassName = "unknown";

            if (getAdView(AdmobBannerAd.this) != null && getAdView(AdmobBannerAd.this).getResponseInfo() != null) {
                mediationAdapterClassName = getAdView(AdmobBannerAd.this).getResponseInfo().getMediationAdapterClassName();
            }

            AdEventReporter.reportAdRevenue(unitId, "banner", mediationAdapterClassName, value, getMediationName(AdmobBannerAd.this), getShownStartTime(AdmobBannerAd.this), getPaidEventTime(AdmobBannerAd.this));
        }
    };

    /**
     * True from onAdLoaded until the next loadAd or onAdFailedToLoad; volatile so a write from a
     * callback thread is seen by readers on other threads.
     */
    public volatile boolean adLoaded;

    public static boolean setAdLoaded(AdmobBannerAd ad, boolean loaded) {
        return ad.adLoaded = loaded;
    }

    public static long elapsedSinceRequest(AdmobBannerAd ad, long time) {
        return ad.elapsedSince(time);
    }

    /**
     * Reports readiness, not connectivity: it returns whether the current unit's banner has
     * loaded.
     */
    @Override
    public boolean hasNetwork() {
        return this.adLoaded;
    }

    public static String getMediationName(AdmobBannerAd ad) {
        return ad.adType;
    }

    public static long getFailedLoadTime2(AdmobBannerAd ad) {
        return ad.lastShowTime;
    }

    public static long elapsedSinceFailure(AdmobBannerAd ad, long time) {
        return ad.elapsedSince(time);
    }

    public static long elapsedSinceLoadStart(AdmobBannerAd ad, long time) {
        return ad.elapsedSince(time);
    }

    public static String getAdUnitIdForError(AdmobBannerAd ad) {
        return ad.placementName;
    }

    public static long getErrorLoadTime(AdmobBannerAd ad) {
        return ad.lastLoadTime;
    }

    public static long elapsedSinceLoadRequest(AdmobBannerAd ad, long time) {
        return ad.elapsedSince(time);
    }

    public static long getErrorRequestTime(AdmobBannerAd ad) {
        return ad.cacheDuration;
    }

    /**
     * One listener serves every AdView that loadNextAd creates, so each callback reads the current
     * adView and index fields, not the view that raised it.
     */
    public final AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Set before the re-show below, since showBannerIn checks hasNetwork and would
            // otherwise report "Ad Not Ready".
            setAdLoaded(AdmobBannerAd.this, true);
            // The next unit's view takes the place of a failed unit's view that was shown.
            if (shownContainer != null && getAdView(AdmobBannerAd.this).getParent() == null) {
                // adType holds the selfMedia stored by the last showBannerIn, so the re-show is
                // reported under the same placement.
                showBannerIn(shownContainer, adType);
            }
            ResponseInfo info = getAdView(AdmobBannerAd.this).getResponseInfo();
            String mediation = info != null ? info.getMediationAdapterClassName() : null;

            // lastLoadTime is stamped by the base loadAd and re-stamped by the base listener's
            // load handlers, so after a fallback this elapsed time runs from the previous unit's
            // failure.
            AdEventReporter.reportAdapterLoaded("banner", unitId, getAdUnitIdForLoad(AdmobBannerAd.this), elapsedSinceLoadStart(AdmobBannerAd.this, getLoadRequestStart(AdmobBannerAd.this)), null, mediation, null, 0, 0L, null, 0.0D, getLoadedTime(AdmobBannerAd.this));

            if (adEventListener != null && getAdView(AdmobBannerAd.this) != null) {
                AdEventListener listener = adEventListener;
                // onFailed on the base listener is its load-success handler: it records requestId,
                // mediation and status, and forwards onAdLoaded to the BannerListener.
                listener.onFailed(unitId, getAdUnitIdForLoaded(AdmobBannerAd.this), elapsedSinceLoadRequest(AdmobBannerAd.this, getLoadedStartTime(AdmobBannerAd.this)), null, mediation, null, 0, 0L, null, 0.0D);
            }

        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            super.onAdFailedToLoad(error);
            // Cleared before reporting so hasNetwork does not keep a previous unit's success.
            setAdLoaded(AdmobBannerAd.this, false);
            AdEventReporter.reportAdapterFailed("banner", unitId, getAdUnitIdForError(AdmobBannerAd.this), error.getMessage(), elapsedSinceRequest(AdmobBannerAd.this, getErrorLoadTime(AdmobBannerAd.this)), getErrorRequestTime(AdmobBannerAd.this));

            if (adEventListener != null && getAdView(AdmobBannerAd.this) != null) {
                AdEventListener listener = adEventListener;
                // The numeric code travels as a string; the base onRequest stores it in adSource.
                String code = "" + error.getCode();
                String message = error.getMessage();
                // onRequest is the base listener's load-failure handler; it also re-stamps
                // lastLoadTime, which the next unit's load report measures from.
                listener.onRequest(unitId, code, message, getAdUnitIdForFailure(AdmobBannerAd.this), elapsedSinceFailure(AdmobBannerAd.this, getLoadStartTime(AdmobBannerAd.this)));
            }

            // Fall back to the next ad unit id while any remain.
            if (getRequestIndex(AdmobBannerAd.this) < getAdUnitIds(AdmobBannerAd.this).size() - 1) {
                // With three ids, failures at index 0 and 1 move on to 1 and 2; a failure at index
                // 2 fails 2 < 2, so loading stops with adLoaded false.
                advanceToNextAdUnit(AdmobBannerAd.this);
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            ResponseInfo info = getAdView(AdmobBannerAd.this).getResponseInfo();
            String mediation = info != null ? info.getMediationAdapterClassName() : null;
            // Both time arguments are cacheDuration; the listener call below passes adType, the
            // last shown placement, in its adUnitKey slot.
            AdEventReporter.reportAdapterImpression("banner", unitId, getAdUnitIdForImpression(AdmobBannerAd.this), null, mediation, "", 0, 0L, null, 0.0D, getImpressionLoadTime(AdmobBannerAd.this), getImpressionRequestTime(AdmobBannerAd.this));

            if (adEventListener != null && getAdView(AdmobBannerAd.this) != null) {
                adEventListener.onDisplayed(unitId, getMediationForImpression(AdmobBannerAd.this), null, mediation, "", 0, 0L, null, 0.0D);
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            ResponseInfo info = getAdView(AdmobBannerAd.this).getResponseInfo();
            String mediation = info != null ? info.getMediationAdapterClassName() : null;
            AdEventReporter.reportAdapterClick("banner", unitId, getAdUnitIdForPaid(AdmobBannerAd.this), null, mediation, null, 0, null, 0.0D, getClickTime(AdmobBannerAd.this), getClickRequestTime(AdmobBannerAd.this));

            if (adEventListener != null && getAdView(AdmobBannerAd.this) != null) {
                adEventListener.onClicked(unitId, getMediationForClick(AdmobBannerAd.this), null, mediation, null, 0, null, 0.0D);
            }

        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            ResponseInfo info = getAdView(AdmobBannerAd.this).getResponseInfo();
            String mediation = info != null ? info.getMediationAdapterClassName() : null;
            AdEventReporter.reportAdapterClose("banner", unitId, getAdUnitIdForClosed(AdmobBannerAd.this), null, mediation, null, 0, 0L, null, 0.0D, elapsedSinceLoad(AdmobBannerAd.this, getClosedLoadTime(AdmobBannerAd.this)), getClosedTime(AdmobBannerAd.this), getClosedRequestTime(AdmobBannerAd.this));

            AdEventListener listener = adEventListener;
            if (listener != null) {
                // Forwarded whenever adEventListener exists; the base onHidden reports the close
                // and calls onAdClosed only when a BannerListener is set.
                listener.onHidden(unitId, getAdUnitIdForShown(AdmobBannerAd.this), null, mediation, null, 0, 0L, null, 0.0D, elapsedSinceShown(AdmobBannerAd.this, getFailedLoadTime2(AdmobBannerAd.this)));
            }

        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            AdEventListener listener = adEventListener;

            if (listener != null) {
                // The base listener maps this to the BannerListener's onAdExpired.
                listener.onAdOpened();
            }
        }
    };

    public final void pauseAdView() {
        BaseAdView adView = this.adView;

        if (adView != null) {
            adView.pause();
        }

    }

    /**
     * Hides with View.GONE and pauses, leaving the view in its container. Because loadNextAd
     * remembers only the container of a VISIBLE view, a banner hidden here is not put back after a
     * fallback.
     */
    @Override
    public void hideAd() {
        View view = this.adView;

        if (view == null) {
            return;
        }

        view.setVisibility(8);
        this.pauseAdView();
    }

    @Override
    public void resumeAd() {
        this.resumeOnShow = true;
        BaseAdView adView = this.adView;
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Checks run in order: show restriction (report and notify only), then a missing view or
     * container (reported as a show failure), then the show. A not-loaded banner is still
     * attached, with "Ad Not Ready" as the reported reason; under the memory limit only a report
     * is sent and nothing is attached.
     */
    @Override
    public void showBannerIn(ViewGroup adContainer, String selfMedia) {
        if (AdRestrictManager.getInstance().isRestrictedForShow("banner")) {
            AdLog.d2("show ad Restrict " + this.unitId);
            this.notifyShowRestricted();
        } else if (this.adView == null || adContainer == null) {
            this.resetFailTime(selfMedia, "AdView is null or AdContainer is null");
        } else {
            String failReason = null;
            if (!this.hasNetwork()) {
                failReason = "Ad Not Ready";
            }

            // With a loaded banner the reason stays null.
            this.resetFailTime(selfMedia, failReason);
            if (AdConfig.isLimited("banner")) {
                AdEventReporter.reportMemoryLimited("banner", this.unitId, selfMedia, this.cacheDuration);
            } else {
                if (this.resumeOnShow) {
                    this.adView.resume();
                }

                this.adView.setVisibility(0);
                // The view is detached from any earlier parent first, because adding a View that
                // already has a parent throws IllegalStateException.
                ViewParent parent = this.adView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(this.adView);
                }

                // The container is cleared so it holds only this banner.
                adContainer.removeAllViews();
                adContainer.addView(this.adView);
                // super stores selfMedia as adType, which the impression, click and re-show paths
                // read later.
                super.showBannerIn(adContainer, selfMedia);
            }
        }
    }

    // Moves on to the next ad unit id in the list and requests a banner for it.
    public final void loadNextAd() {
        // loadAd sets the index to -1, so the first call requests index 0. adUnitIds must not be
        // empty and the index must stay below its size, or get throws IndexOutOfBoundsException.
        this.lastErrorCode++;
        // True only for the last id: with three ids, index 2 gives true while 0 and 1 give false.
        // The empty check keeps size - 1 from matching.
        this.loading = !this.adUnitIds.isEmpty() && this.lastErrorCode == this.adUnitIds.size() - 1;
        this.unitId = this.adUnitIds.get(this.lastErrorCode);
        AdLog.d2("Request AdmobBannerAdHelper frequency " + this.lastErrorCode + ", id = " + this.unitId);
        // Captured before destroy and only for a VISIBLE view; onAdLoaded later puts the new view
        // into this container.
        ViewParent shown = this.adView != null && this.adView.getVisibility() == View.VISIBLE ? this.adView.getParent() : null;
        this.shownContainer = shown instanceof ViewGroup ? (ViewGroup) shown : null;
        if (this.adView != null) {
            this.adView.destroy();
        }
        // A new AdView per id is needed because an AdView's ad unit id can be set only once.
        this.adView = new AdView(this.activity);
        // Starts paused; showBannerIn resumes it when resumeOnShow is true.
        this.pauseAdView();
        this.adView.setAdSize(this.getAdSize(this.activity));
        this.adView.setAdUnitId(this.unitId);
        this.adView.setAdListener(this.adListener);
        this.adView.setOnPaidEventListener(this.paidEventListener);
        AdRequest request = (new AdRequest.Builder()).build();
        this.reportAdEvent("banner");
        this.adView.loadAd(request);
    }

    /**
     * super stamps lastLoadTime and cacheDuration and reports the request. The fallback state then
     * resets (not loaded, placement = selfMedia, index -1) before the first id is requested.
     * isStartShow goes only to super.
     */
    @Override
    public void loadAd(String selfMedia, boolean isStartShow) {
        super.loadAd(selfMedia, isStartShow);
        this.adLoaded = false;
        this.placementName = selfMedia;
        this.lastErrorCode = -1;
        AdLog.d2("Request AdmobBannerAdHelper ，" + this.placementName + ", mAdUnitIds : " + this.adUnitIds.toString());
        this.loadNextAd();
    }

    public AdmobBannerAd(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }
}
