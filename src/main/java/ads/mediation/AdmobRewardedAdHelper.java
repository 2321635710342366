/*
 * Loads and shows AdMob rewarded ads by walking a list of ad unit ids in order. Each failed load
 * moves on to the next id until one fills or the list runs out. A loaded ad gets the shared
 * full-screen and paid-event callbacks, which report clicks, impressions, closes, show failures
 * and revenue to AdEventReporter and the event listener, reading the adapter class name from the
 * held ad. Calls go from loadAd to requestAdOnUiThread, then requestAd, then the load callback;
 * showAd later hops to the UI thread and presents the held ad after a short delay. The rewardedAd
 * field is the shared state: it is set on load and cleared on load failure and on dismissal.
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
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.ads.events.AdEventReporter;
import app.rewardedads.RewardData;
import app.rewardedads.RewardedAdBase;
import ads.config.AdConfig;

public class AdmobRewardedAdHelper extends RewardedAdBase {

    /**
     * Holds the ad from the latest successful load, and hasNetwork reports whether it is non-null.
     */
    public RewardedAd rewardedAd;

    public AdmobRewardedAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public void loadAd(String adUnitId, boolean placement) {
        // Without an activity nothing is requested, since the UI-thread hop and RewardedAd.load
        // both need it.
        if (activity == null) return;
        adLoaded = false;
        this.placementName = adUnitId;
        // Resetting to -1 restarts the waterfall: requestAd increments before indexing, so the
        // first request uses adUnitIds.get(0).
        this.lastErrorCode = -1;
        super.loadAd(adUnitId, placement);
        AdLog.d2("Request AdmobRewardedAdHelper ，" + adUnitId + ", mAdUnitIds : " + adUnitIds.toString());
        requestAdOnUiThread();
    }

    @Override
    public void performLoad() {}

    /**
     * Drives the waterfall: a success wires up the ad's callbacks, and a failure moves on to the
     * next unit id.
     */
    public final RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd ad) {
            rewardedAd = ad;
            // The callbacks are attached before any show, so every full-screen event and paid
            // event of this ad reaches the handlers below.
            rewardedAd.setFullScreenContentCallback(fullScreenCallback);
            rewardedAd.setOnPaidEventListener(paidEventListener);
            ResponseInfo info = ad.getResponseInfo();
            // The adapter class name is kept in currentKey to tag events from this load.
            currentKey = info.getMediationAdapterClassName();
            AdEventReporter.reportAdapterLoaded(
                    "rewarded", unitId, placementName, elapsedSince(lastLoadTime), null, currentKey, null, 0, 0L, null, 0.0, cacheDuration);
            if (eventListener != null)
                eventListener.onFailed(unitId, placementName, elapsedSince(lastLoadTime), null, currentKey, null, 0, 0L, null, 0.0);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            // Dropping the ad makes hasNetwork false, so a show attempted now fails with Ad Not
            // Ready.
            rewardedAd = null;
            AdEventReporter.reportAdapterFailed(
                    "rewarded",
                    unitId,
                    placementName,
                    error.getMessage(),
                    elapsedSince(lastLoadTime),
                    cacheDuration);
            if (eventListener != null)
                eventListener.onRequest(
                        unitId,
                        String.valueOf(error.getCode()),
                        error.getMessage(),
                        placementName,
                        elapsedSince(lastLoadTime));
            // Retry only while a later id remains: with three ids, failures at indices 0 and 1
            // request again, and a failure at index 2 stops.
            if (lastErrorCode < adUnitIds.size() - 1) {
                requestAdOnUiThread();
            }
        }
    };

    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Falls back to unknown when no ad is held at the time revenue is reported.
            String mediation = rewardedAd != null ? rewardedAd.getResponseInfo().getMediationAdapterClassName() : "unknown";
            AdEventReporter.reportAdRevenue(unitId, "rewarded", mediation, adValue, adType, cacheDuration, cacheDuration);
        }
    };

    public final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            // The mediation name is read from the held ad on each event rather than from
            // currentKey.
            String mediation = rewardedAd.getResponseInfo().getMediationAdapterClassName();
            AdEventReporter.reportAdapterClick(
                    "rewarded", unitId, placementName, null, mediation, null, 0, null, 0.0, cacheDuration, cacheDuration);
            if (eventListener != null) eventListener.onClicked(unitId, adType, null, mediation, null, 0, null, 0.0);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            String mediation = rewardedAd.getResponseInfo().getMediationAdapterClassName();
            AdEventReporter.reportAdapterClose(
                    "rewarded",
                    unitId,
                    placementName,
                    null,
                    mediation,
                    null,
                    0,
                    0L,
                    null,
                    0.0,
                    elapsedSince(lastShowTime),
                    cacheDuration,
                    cacheDuration);
            if (eventListener != null)
                eventListener.onHidden(unitId, adType, null, mediation, null, 0, 0L, null, 0.0, elapsedSince(lastShowTime));
            // The ad is cleared only after reporting, since both reports above read the mediation
            // name from it.
            rewardedAd = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            String mediation = rewardedAd.getResponseInfo().getMediationAdapterClassName();
            AdEventReporter.reportAdapterShowFailed(
                    "rewarded",
                    unitId,
                    placementName,
                    null,
                    mediation,
                    null,
                    0,
                    null,
                    adError.getMessage(),
                    elapsedSince(lastLoadTime),
                    cacheDuration,
                    cacheDuration);
            if (eventListener != null)
                eventListener.onLoaded(
                        unitId, adError.getMessage(), adType, null, mediation, null, 0, null, elapsedSince(lastLoadTime));
            // With reloadOnFail set, loadAd resets the index to -1, so the whole id list is tried
            // again from its first entry under the same placement name.
            if (reloadOnFail) {
                displayFailed = true;
                loadAd(placementName, true);
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            String mediation = rewardedAd.getResponseInfo().getMediationAdapterClassName();
            AdEventReporter.reportAdapterImpression(
                    "rewarded", unitId, placementName, null, mediation, null, 0, 0L, null, 0.0, cacheDuration, cacheDuration);
            if (eventListener != null)
                eventListener.onDisplayed(unitId, adType, null, mediation, null, 0, 0L, null, 0.0);
        }
    };

    @Override
    public void showAd(String screen) {
        // A restricted rewarded slot is handled before the activity check and never reaches the UI
        // thread.
        if (AdRestrictManager.getInstance().isRestrictedForShow("rewarded")){
            AdLog.d2("show ad Restrict " + unitId);
            handleShowRestricted();
            return;
        }
        if (activity == null) return;
        activity.runOnUiThread(() -> showAdOnUiThread(screen));
    }

    private void showAdOnUiThread(String screen) {
        // Without a held ad the listener gets Ad Not Ready and the fail time is reset with that
        // same message.
        if (!hasNetwork()) {
            reportFailure(screen, "Ad Not Ready");
            resetFailTime(screen, "Ad Not Ready");
            return;
        }
        // Memory pressure is reported to AdEventReporter as well as to the listener.
        if (AdConfig.isMemoryLimited("rewarded")) {
            AdEventReporter.reportMemoryLimited("rewarded", unitId, screen, cacheDuration);
            reportFailure(screen, "Memory limit reached");
            return;
        }
        // A null message resets the fail time for a show that passed both checks.
        resetFailTime(screen, null);
        super.showAd(screen);
        // Show ad after a short delay
        new Handler().postDelayed(() -> presentAd(screen), 100L);
    }

    @Override
    public boolean hasNetwork() {
        // Returns true exactly when an ad from the last successful load is still held.
        return rewardedAd != null;
    }

    private void presentAd(String placement) {
        // Checked again because the field can change during the 100 ms delay.
        if (rewardedAd != null) {
            // The reward lambda captures the screen passed to showAd, so credit is reported
            // against the screen that asked for the ad.
            rewardedAd.show(activity, rewardItem -> onUserEarnedReward(placement, rewardItem));
        }
    }

    private void onUserEarnedReward(String adId, RewardItem rewardItem) {
        // Tolerates a missing ad by reporting the mediation as null instead of failing.
        ResponseInfo info = rewardedAd != null ? rewardedAd.getResponseInfo() : null;
        String mediation = info != null ? info.getMediationAdapterClassName() : null;
        AdEventReporter.reportAdapterGottenCredit(
                "rewarded", unitId, adId, null, mediation, null, 0, null, 0.0, cacheDuration, cacheDuration);
        if (eventListener != null) {
            // The SDK's RewardItem is copied into the app's RewardData by amount and type.
            RewardData reward = new RewardData();
            reward.setAmount(rewardItem.getAmount());
            reward.setType(rewardItem.getType());
            eventListener.notifyAdLoaded(reward, unitId, adType, mediation, null, 0, null, 0.0);
        }
    }

    public final void reportFailure(String adId, String errorMessage) {
        // With no listener nothing is reported, because AdEventReporter is not called here.
        if (eventListener == null) return;
        ResponseInfo info = rewardedAd == null ? null : rewardedAd.getResponseInfo();
        String mediation = info != null ? info.getMediationAdapterClassName() : null;
        eventListener.onLoaded(unitId, errorMessage, adId, null, mediation, null, 0, null, elapsedSince(lastLoadTime));
    }

    public final void requestAdOnUiThread() {
        // Posts requestAd to the UI thread so every waterfall step starts there, including retries
        // from the failure callback.
        activity.runOnUiThread(this::requestAd);
    }

    private void requestAd() {
        AdRequest request = new AdRequest.Builder().build();
        // Advances to the next id; lastErrorCode is the index of the id being tried, not an error
        // code.
        lastErrorCode = lastErrorCode + 1;
        // loading is true only when this request uses the last id, for example index 2 of three
        // ids; an empty list sets it false.
        loading = !adUnitIds.isEmpty() && (lastErrorCode == adUnitIds.size() - 1);
        // An empty list stops here, although the index has already been advanced.
        if (adUnitIds.isEmpty()) return;
        unitId = adUnitIds.get(lastErrorCode);
        AdLog.d2("Request AdmobRewardedAdHelper " + "frequency " + lastErrorCode + ", id = " + unitId);
        // The report carries the index so each waterfall step can be told apart.
        AdEventReporter.reportAdapterRequest("rewarded", getPlacement(), placementName, lastErrorCode, cacheDuration);
        RewardedAd.load(activity, unitId, request, loadCallback);
    }
}
