/*
 * Loads and shows AdMob interstitial ads by trying a list of ad unit ids in order, and reports
 * each step to AdEventReporter and to the inherited adListener. loadAd resets the list index and
 * queues requestNextAd on the UI thread. Each load failure queues the next id until the list runs
 * out. A successful load stores the ad and attaches the paid-event and full-screen callbacks.
 * showAd checks restrictions, readiness and memory, then shows the stored ad after a short delay.
 * The interstitialAd field is the state these paths share: it is set on load and cleared on load
 * failure and on dismissal.
 */
package ads.mediation;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.ads.events.AdEventReporter;
import app.interstitial.InterstitialAdHelper;
import ads.config.AdConfig;

public class AdmobInterstitialAdHelper extends InterstitialAdHelper {

    /**
     * Receives the result of InterstitialAd.load from requestNextAd; only a success fills
     * interstitialAd, which hasNetwork and showLoadedAd then read.
     */
    public final InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd interstitial) {
            super.onAdLoaded(interstitial);

            interstitialAd = interstitial;
            // The callbacks are attached here, once per loaded ad, so every later show,
            // impression, click, close and revenue event of this ad reaches this helper.
            interstitialAd.setFullScreenContentCallback(fullScreenCallback);
            interstitialAd.setOnPaidEventListener(paidEventListener);

            ResponseInfo info = interstitial.getResponseInfo();
            // The mediation adapter class name identifies which network served the ad, and is
            // passed as the network in the reports below.
            currentKey = info.getMediationAdapterClassName();

            String network = unitId;
            String requestId = placementName;
            long loadTime = elapsedSince(lastLoadTime);
            AdEventReporter.reportAdapterLoaded(
                    "interstitial", network, requestId, loadTime, null, currentKey,
                    null, 0, 0L, null, 0.0, cacheDuration);

            if (adListener != null) adListener.onFailed(
                    unitId, placementName, elapsedSince(lastLoadTime),
                    null, currentKey, null, 0, 0L, null, 0.0
            );
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            super.onAdFailedToLoad(error);

            interstitialAd = null;
            AdEventReporter.reportAdapterFailed(
                    "interstitial", unitId, placementName, error.getMessage(),
                    elapsedSince(lastLoadTime), cacheDuration
            );

            if (adListener != null) adListener.onRequest(
                    unitId, error.getCode() + "", error.getMessage(), placementName,
                    elapsedSince(lastLoadTime)
            );

            // The waterfall continues while untried ids remain: with three ids, failures at index
            // 0 and 1 queue indexes 1 and 2, and a failure at index 2 ends the attempt because 2
            // is not less than 2.
            if (lastErrorCode < adUnitIds.size() - 1) scheduleLoad();
        }
    };

    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Falls back to "unknown" when the ad was already cleared, because revenue events can
            // arrive after dismissal.
            String network = interstitialAd != null
                    ? interstitialAd.getResponseInfo().getMediationAdapterClassName() : "unknown";

            AdEventReporter.reportAdRevenue(
                    unitId, "interstitial", network,
                    adValue, adType,
                    cacheDuration, cacheDuration
            );
        }
    };

    public final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdFailedToShowFullScreenContent(AdError error) {
            String network = interstitialAd.getResponseInfo().getMediationAdapterClassName();
            AdEventReporter.reportAdapterShowFailed(
                    "interstitial", unitId, placementName, null,
                    network, null, 0, null, error.getMessage(),
                    elapsedSince(lastLoadTime), cacheDuration, cacheDuration
            );

            if (adListener != null) adListener.onLoaded(unitId, error.getMessage(), adType, null, network,
                    null, 0, null,  elapsedSince(lastLoadTime)
            );

            // When reloading is enabled, a failed show starts a fresh waterfall for the same
            // placement.
            if (reloadEnabled) {
                dismissed = true;
                loadAd(placementName, dismissed);
            }
        };

        @Override
        public void onAdShowedFullScreenContent() {
            String network = interstitialAd.getResponseInfo().getMediationAdapterClassName();
            AdEventReporter.reportAdapterImpression(
                    "interstitial", unitId, placementName, null,
                    network, null, 0, 0L, null, 0.0,
                    cacheDuration, cacheDuration
            );

            if (adListener != null) adListener.onDisplayed(unitId, adType, null, network,
                    null, 0, 0L, null, 0.0);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();

            // The network is read before interstitialAd is cleared at the end of this method.
            String network = interstitialAd.getResponseInfo().getMediationAdapterClassName();
            AdEventReporter.reportAdapterClose(
                    "interstitial", unitId, placementName, null,
                    network, null, 0, 0L, null, 0.0,
                    elapsedSince(lastShowTime),
                    cacheDuration, cacheDuration
            );

            if (adListener != null) adListener.onHidden(unitId, adType, null, network,
                    null, 0, 0L, null, 0.0, elapsedSince(lastShowTime));

            // Clearing the ad makes hasNetwork false, so a shown ad is never shown twice and the
            // next show needs a new load.
            interstitialAd = null;
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();

            // Each step is null-checked here, so a click that arrives without a stored ad still
            // gets reported, with a null network.
            ResponseInfo info = interstitialAd != null ? interstitialAd.getResponseInfo() : null;
            String network = info != null ? info.getMediationAdapterClassName() : null;
            String requestId = placementName;
            String placementId = null, creativeId = network;
            AdEventReporter.reportAdapterClick(
                    "interstitial", unitId, requestId, placementId, creativeId,
                    null, 0, null, 0.0,
                    cacheDuration, cacheDuration
            );

            if (adListener != null) adListener.onClicked(
                    unitId, requestId, placementId, creativeId, null, 0, null, 0.0);
        }
    };

    public InterstitialAd interstitialAd;

    public AdmobInterstitialAdHelper(Activity context, String adUnitId) {
        super(context, adUnitId);
    }

    @Override
    public void requestAd() {}

    @Override
    public void showAd(String placementId) {
        // A restricted show is refused before any UI work is done.
        if (AdRestrictManager.getInstance().isRestrictedForShow("interstitial")) {
            AdLog.d2("show ad Restrict " + unitId);
            onShowRestricted();
            return;
        }

        if (activity == null) return;
        // The readiness checks and the display run on the UI thread, which also gives the Handler
        // in showAdIfReady the main looper.
        activity.runOnUiThread(() -> showAdIfReady(placementId));
    }

    private void showAdIfReady(String placementId) {
        // Without a loaded ad, the error is reported and the fail time is reset with the message
        // instead of showing.
        if (!hasNetwork()) {
            reportError(placementId, "Ad Not Ready");
            resetFailTime(placementId, "Ad Not Ready");
            return;
        }
        if (AdConfig.isMemoryLimitReached("interstitial")) {
            AdEventReporter.reportMemoryLimited("interstitial", unitId, placementId, cacheDuration);
            reportError(placementId, "Memory limit reached");
            return;
        }

        // Passing a null message resets the fail time for a show that passed every check.
        resetFailTime(placementId, null);
        super.showAd(placementId);

        // Show the loaded ad shortly after the show request has been handled.
        new Handler().postDelayed(this::showLoadedAd, 100);
    }

    /**
     * Reports a show error through adListener; the network is null when no ad is stored.
     */
    public final void reportError(String placementId, String message) {
        if (adListener != null) {
            ResponseInfo info = interstitialAd == null ? null : interstitialAd.getResponseInfo();
            adListener.onLoaded(
                    unitId, message, placementId,
                    null, info != null ? info.getMediationAdapterClassName() : null,
                    null, 0, null, elapsedSince(lastLoadTime));
        }
    }

    @Override
    public boolean hasNetwork() {
        return interstitialAd != null;
    }

    /**
     * The null check is needed because the ad may be cleared during the 100 ms delay.
     */
    private void showLoadedAd() {
        if (interstitialAd != null) interstitialAd.show(activity);
    }

    // Loads the next ad unit id of the list.
    private void requestNextAd() {
        // Moves to the next id, so the first call after loadAd (index -1) requests index 0. The
        // loading flag is true only for the last id: with three ids it is true at index 2. An
        // empty list returns before any request.
        lastErrorCode++;
        loading = !adUnitIds.isEmpty() && lastErrorCode == adUnitIds.size() - 1;
        if (adUnitIds.isEmpty()) return;
        unitId = adUnitIds.get(lastErrorCode);
        AdLog.d2("Request AdmobInterstitialAdHelper frequency " + lastErrorCode + ", id = " + unitId);

        AdRequest request = new AdRequest.Builder().build();
        AdEventReporter.reportAdapterRequest(
                "interstitial", unitId, placementName,
                lastErrorCode, cacheDuration);
        InterstitialAd.load(activity, unitId, request, loadCallback);
    }

    @Override
    public void loadAd(String adUnitId, boolean retry) {
        if(activity == null){
            return;
        }
        this.loadHandled = false;
        this.placementName = adUnitId;
        // Resetting the index to -1 restarts the waterfall from the first id on every loadAd.
        this.lastErrorCode = -1;

        super.loadAd(adUnitId, retry);
        AdLog.d2("Request AdmobInterstitialAdHelper ，" + this.placementName + ", mAdUnitIds : " + this.adUnitIds.toString());

        scheduleLoad();
    }

    /**
     * Posts requestNextAd to the UI thread; both loadAd and the load-failure retry go through
     * here.
     */
    public final void scheduleLoad() {
        activity.runOnUiThread(this::requestNextAd);
    }
}
