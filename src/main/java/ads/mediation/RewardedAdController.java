/*
 * Drives one rewarded ad unit through the AppLovin MAX SDK. load creates the MaxRewardedAd once.
 * It then either asks the APS manager for a bid, whose callback continues into loadAdNow, or goes
 * straight to loadAdNow, optionally with a raised floor. loadAdNow arms a timeout on the shared
 * handler and starts the SDK load. The rewardListener callbacks store the loaded ad's data, cancel
 * the timeout, send analytics and forward results to loadListener while loading and to listener
 * while showing.
 */
package ads.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import app.sdk.SdkCore;

import app.ads.events.AdEventReporter;

import app.config.ApsAdListener;
import app.config.ApsAdManager;

import app.rewardedads.RewardData;

import ads.config.AdConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RewardedAdController extends AbstractAdapter {
    public final Activity activity;
    public final String sourceName;
    public final HashMap extraParams;
    public final BaseAdListener listener;
    public final boolean apsEnabled;
    /**
     * Receives the result of the current load attempt; each load call replaces it.
     */
    public AdLoadListener loadListener;
    public volatile MaxRewardedAd rewardedAd;
    public String showPlacement;
    public long apsRequestMillis;
    public long loadStartMillis;
    public long showStartMillis;
    /**
     * Uptime in ms of the last display, which onAdHidden compares with the close time for Google
     * networks.
     */
    public long displayMillis = 0;
    /**
     * Set when the SDK grants the reward and cleared by showAd, so onAdHidden knows whether this
     * show already delivered a reward.
     */
    public volatile boolean rewardGranted = false;
    /**
     * Floor for the current load, scaled by 1000 relative to revenue values, or 0 when none; load
     * resets it and may set it again.
     */
    public double floorPrice = 0;
    /**
     * Bound to the looper of the constructing thread, which must have one. Only the load timeout
     * is posted here, so removeCallbacksAndMessages(null) cancels exactly that.
     */
    public final Handler handler = new Handler();

    /**
     * Both APS handlers report the time since apsRequestMillis, attach the error or response as a
     * local extra parameter, and continue into loadAdNow. If destroyAd ran meanwhile, rewardedAd
     * is null and the attempt ends without calling loadListener.
     */
    public final ApsAdListener apsCallback = new ApsAdListener() {
        @Override
        public void onFailure(Object error) {
            AdLog.dTagged("OxMaxRewardedAd", "Request MaxRewardedAd Aps onSuccess");
            AdEventReporter.reportApsFinish("rewarded", adUnitId, sourceName, null, getElapsedSince(apsRequestMillis), "Failed", timeoutMillis);
            if (rewardedAd != null) {
                rewardedAd.setLocalExtraParameter("amazon_ad_error", error);
                loadAdNow();
            }
        }

        @Override
        public void onSuccess(Object response) {
            AdLog.dTagged("OxMaxRewardedAd", "Request MaxRewardedAd Aps onSuccess");
            AdEventReporter.reportApsFinish("rewarded", adUnitId, sourceName, null, getElapsedSince(apsRequestMillis), "Success", timeoutMillis);
            if (rewardedAd != null) {
                rewardedAd.setLocalExtraParameter("amazon_ad_response", response);
                loadAdNow();
            }
        }
    };

    public final MaxRewardedAdListener rewardListener = new MaxRewardedAdListener() {
        @Override
        public void onAdClicked(MaxAd ad) {
            // Waterfall details are optional; a missing waterfall is reported as a null name and a
            // size of -1, and latency -1 where used.
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int testSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            AdEventReporter.reportAdapterClick("rewarded", adUnitId, sourceName, null, ad.getNetworkName(), waterfallName, testSize, ad.getCreativeId(), ad.getRevenue(), timeoutMillis, retryMillis);
            if (listener != null) {
                listener.onClicked(adUnitId, showPlacement, null, ad.getNetworkName(), waterfallName, testSize, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            // Uses the stored maxAd, which is null after destroyAd; that case sends empty network
            // and unit strings.
            reportMaxAdEventWithUnit(maxAd, "Max", "");
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int testSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
            AdEventReporter.reportAdapterClose("rewarded", adUnitId, sourceName, null, ad.getNetworkName(), waterfallName, testSize, latencyMillis, ad.getCreativeId(), ad.getRevenue(), getElapsedSince(showStartMillis), timeoutMillis, retryMillis);
            if (listener != null) {
                // If no reward was granted during this show, a reward with an empty RewardData is
                // still sent. For Google or AdMob networks it is sent only if the ad stayed open
                // at least 15 s: display at uptime 100000 and close at 112000 gives 12000 ms, so
                // nothing is sent.
                if (!rewardGranted) {
                    String networkName = ad.getNetworkName();
                    boolean isGoogleNetwork = isGoogleNetwork(networkName);
                    if (!isGoogleNetwork) {
                        listener.notifyAdLoaded(new RewardData(), adUnitId, showPlacement, ad.getNetworkName(), waterfallName, testSize, ad.getCreativeId(), ad.getRevenue());
                    } else {
                        long now = SystemClock.uptimeMillis();
                        long diff = now - displayMillis;
                        if (diff >= TimeUnit.SECONDS.toMillis(15)) {
                            listener.notifyAdLoaded(new RewardData(), adUnitId, showPlacement, ad.getNetworkName(), waterfallName, testSize, ad.getCreativeId(), ad.getRevenue());
                        }
                    }
                }
                listener.onHidden(adUnitId, showPlacement, null, ad.getNetworkName(), waterfallName, testSize, latencyMillis, ad.getCreativeId(), ad.getRevenue(), getElapsedSince(showStartMillis));
            }
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int testSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            // Display failures measure time from the load start, not from showAd, and are
            // forwarded through listener.onLoaded with the SDK's unit id and error message.
            AdEventReporter.reportAdapterShowFailed("rewarded", adUnitId, sourceName, null, ad.getNetworkName(), waterfallName, testSize, ad.getCreativeId(), error.getMessage(), getElapsedSince(loadStartMillis), timeoutMillis, retryMillis);
            if (listener != null) {
                listener.onLoaded(ad.getAdUnitId(), error.getMessage(), showPlacement, null, ad.getNetworkName(), waterfallName, testSize, ad.getCreativeId(), getElapsedSince(loadStartMillis));
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            // Uptime does not jump when the wall clock changes, which keeps the 15 s check in
            // onAdHidden stable.
            displayMillis = SystemClock.uptimeMillis();
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int testSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
            AdEventReporter.reportAdapterImpression("rewarded", adUnitId, sourceName, null, ad.getNetworkName(), waterfallName, testSize, latencyMillis, ad.getCreativeId(), ad.getRevenue(), timeoutMillis, retryMillis);
            if (listener != null) {
                listener.onDisplayed(adUnitId, showPlacement, null, ad.getNetworkName(), waterfallName, testSize, latencyMillis, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            AdLog.dTagged("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoadFailed " + error.getMessage());
            // Cancels the pending timeout so onLoadTimeout does not report the attempt a second
            // time.
            handler.removeCallbacksAndMessages(null);
            AdEventReporter.reportAdapterFailed("rewarded", adUnitId, sourceName, error.getMessage(), getElapsedSince(loadStartMillis), timeoutMillis);
            if (loadListener != null) {
                loadListener.onLoadFailed(RewardedAdController.this, error.getMessage());
            }
            AdLog.dTagged("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoadFailed");
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            AdLog.dTagged("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoaded, " + adUnitId);
            // These inherited fields keep the loaded ad's data for later reads, such as getMaxAd
            // in showAdNow.
            maxAd = ad;
            creativeId = ad.getCreativeId();
            networkName = ad.getNetworkName();
            // With a floor, revenue is at least the floor divided by 1000: floorPrice 30.0 and ad
            // revenue 0.02 give max(0.02, 0.03) = 0.03. With no floor, the ad's own revenue is
            // used.
            revenue = floorPrice == 0 ? ad.getRevenue() : Math.max(ad.getRevenue(), floorPrice / 1000.0);
            // A timeout that already fired does not stop this success from also reaching
            // loadListener.
            handler.removeCallbacksAndMessages(null);
            AdLog.dTagged("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoaded");
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            AdLog.dTagged("OxMaxRewardedAd", "Request onAdLoaded, waterfallName == " + waterfallName);
            int testSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
            AdEventReporter.reportAdapterLoadedWithFloor("rewarded", adUnitId, sourceName, getElapsedSince(loadStartMillis), null, networkName, waterfallName, testSize, latencyMillis, creativeId, ad.getRevenue(), timeoutMillis, formatRevenue(floorPrice));
            if (loadListener != null) {
                loadListener.onLoaded(RewardedAdController.this);
            }
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            // Set before notifying so the later onAdHidden does not send a second, empty reward.
            rewardGranted = true;
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int testSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            AdEventReporter.reportAdapterGottenCredit("rewarded", adUnitId, sourceName, null, ad.getNetworkName(), waterfallName, testSize, ad.getCreativeId(), ad.getRevenue(), timeoutMillis, retryMillis);
            if (listener != null) {
                RewardData rewardData = new RewardData();
                rewardData.setLabel(reward.getLabel());
                rewardData.setAmount(reward.getAmount());
                listener.notifyAdLoaded(rewardData, adUnitId, showPlacement, ad.getNetworkName(), waterfallName, testSize, ad.getCreativeId(), ad.getRevenue());
            }
        }
    };

    public RewardedAdController(String adUnitId, Activity activity, String sourceName, int layers, HashMap extraParams,
                                BaseAdListener listener, boolean apsEnabled, long timeoutMillis, List allowedUnitIds, float jumpHeightPercent, double floorRevenue, String adSource) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.sourceName = sourceName;
        this.layers = layers;
        this.extraParams = extraParams;
        this.listener = listener;
        this.apsEnabled = apsEnabled;
        this.timeoutMillis = timeoutMillis;
        adType = "rewarded";
        this.allowedUnitIds = allowedUnitIds;
        this.jumpHeightPercent = jumpHeightPercent;
        this.floorRevenue = floorRevenue;
        this.adSource = adSource;
    }

    private void trackRevenue(MaxAd ad) {
        AdEventReporter.reportMaxAdRevenue(ad, showPlacement, timeoutMillis, retryMillis);
    }

    public final void reportMaxAdEventWithUnit(MaxAd ad, String closeSource, String extra) {
        if (ad != null) {
            AdEventReporter.reportAdapterCloseTest("rewarded", ad.getNetworkName(), closeSource, ad.getAdUnitId(), extra);
            return;
        }
        AdEventReporter.reportAdapterCloseTest("rewarded", "", closeSource, "", extra);
    }

    /**
     * extraParams must be non-null and hold only String keys and values, because each entry is
     * read as a String pair.
     */
    public void applyExtraParameters(MaxRewardedAd rewardedAd) {
        if (!extraParams.isEmpty()) {
            for (Map.Entry<String, String> entry : ((Map<String, String>) extraParams).entrySet()) {
                rewardedAd.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Case-insensitive match: names such as Google AdMob or admob_bidding count, while null or
     * empty names do not.
     */
    public final boolean isGoogleNetwork(String networkName) {
        if (TextUtils.isEmpty(networkName)) {
            return false;
        }
        return networkName.toLowerCase().contains("google") || networkName.toLowerCase().contains("admob");
    }

    /**
     * Locale.US keeps a dot as decimal separator on every device; 30.0 becomes 30.00.
     */
    public final String formatRevenue(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    public long getElapsedSince(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    public void showAd(String placement) {
        // Clearing the flag before the delayed show stops a reward from an earlier show from
        // suppressing this show's fallback reward.
        showStartMillis = System.currentTimeMillis();
        rewardGranted = false;
        // The show runs 100 ms later on the calling thread's looper. This Handler is separate from
        // the timeout handler, so destroyAd does not cancel it.
        new Handler().postDelayed(() -> showAdNow(placement), 100);
    }

    private void showAdNow(String placement) {
        this.showPlacement = placement;
        // If destroyAd ran during the delay, nothing is shown and no listener is called.
        if (rewardedAd != null) {
            rewardedAd.setRevenueListener(ad -> trackRevenue(ad));
            AdLog.d2("NetworkName: " + getMaxAd().getNetworkName() + ", adUnitId: " + adUnitId);
            rewardedAd.showAd(showPlacement, activity);
        }
    }

    /**
     * Sends the loaded ad's details and the time since the load started to listener.onFailed;
     * without a listener or a loaded ad it does nothing.
     */
    public void reportRevenue() {
        if (listener != null && maxAd != null) {
            MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int testSize = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
            listener.onFailed(adUnitId, sourceName, getElapsedSince(loadStartMillis), null, maxAd.getNetworkName(), waterfallName, testSize, latencyMillis, maxAd.getCreativeId(), maxAd.getRevenue());
        }
    }

    /**
     * Releases the SDK ad, cancels a pending load timeout and forgets the loaded ad; the next load
     * creates a new MaxRewardedAd.
     */
    public void destroyAd() {
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
        handler.removeCallbacksAndMessages(null);
        maxAd = null;
    }

    @Override
    public boolean isReady() {
        return rewardedAd != null && rewardedAd.isReady();
    }

    @Override
    public void load(AdLoadListener callback) {
        // Replaced first so every later callback for this attempt, including a timeout, goes to
        // the new listener.
        loadListener = callback;
        // The SDK object, its listener and its extra parameters are set up only on the first load
        // or after destroyAd, with automatic retries turned off.
        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId);
            rewardedAd.setListener(rewardListener);
            applyExtraParameters(rewardedAd);
            SessionTracker.getInstance().track(rewardedAd, SdkCore.getInstance().isInitialized2());
            rewardedAd.setExtraParameter("disable_auto_retries", "true");
        }
        // A floor left from the previous load is cleared by setting the parameter to null before
        // floorPrice is reset.
        if (floorPrice != 0) {
            rewardedAd.setExtraParameter("jC7Fp", null);
        }
        floorPrice = 0;

        // The direct path runs when APS declines or is disabled for this controller; otherwise the
        // load waits for the APS callback.
        if (!ApsAdManager.getInstance().shouldLoadRewarded(activity) || !apsEnabled) {
            AdLog.dTagged("OxMaxRewardedAd", "Request MaxRewardedAd " + adUnitId + ", Layers : " + layers + ", FloorRevenue : " + floorRevenue + ", JumpHeightPer : " + jumpHeightPercent);
            // A floor applies only with a non-negative jump, this unit in allowedUnitIds and a
            // positive floorRevenue, so allowedUnitIds must be non-null whenever the jump is
            // non-negative. For example, floorRevenue 0.02 and jump 0.5 give 0.02 × 1.5 × 1000 =
            // 30.0, sent as 30.00.
            if (jumpHeightPercent >= 0 && allowedUnitIds.contains(adUnitId) && floorRevenue > 0) {
                MaxSdkAdapter.getInstance().disableAdCache(adUnitId);
                floorPrice = floorRevenue * (jumpHeightPercent + 1.0f) * 1000.0;
                AdLog.d2("floorPrice : " + floorPrice);
                rewardedAd.setExtraParameter("jC7Fp", formatRevenue(floorPrice));
            }
            loadAdNow();
        } else {
            AdLog.dTagged("OxMaxRewardedAd", "Request MaxRewardedAd Aps " + adUnitId + ", Layers" + layers);
            // The APS path never sets a floor, so floorPrice stays 0 for this attempt.
            AdEventReporter.reportApsRequest("rewarded", adUnitId, sourceName, timeoutMillis);
            apsRequestMillis = System.currentTimeMillis();
            ApsAdManager.getInstance().loadRewardAd(SdkCore.getInstance().getContext(), apsCallback);
        }
    }

    public final void loadAdNow() {
        // Report ad request event
        if (floorPrice == 0) {
            AdEventReporter.reportAdapterRequest("rewarded", adUnitId, sourceName, layers, timeoutMillis);
        } else {
            AdEventReporter.reportAdapterRequestWithFloor("rewarded", adUnitId, sourceName, layers, timeoutMillis, formatRevenue(floorPrice), jumpHeightPercent);
        }

        // Set before the SDK load so that loaded, failed and timeout events all measure from here.
        loadStartMillis = System.currentTimeMillis();
        scheduleLoadTimeout();
        initialize(activity);
        rewardedAd.loadAd();
    }

    public final void scheduleLoadTimeout() {
        // A configured timeout of 0 or less disables it; otherwise any earlier pending timeout is
        // dropped so only one stays armed.
        long loadTimeoutMillis = AdConfig.getLoadTimeoutMillis();
        if (loadTimeoutMillis <= 0) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> onLoadTimeout(), loadTimeoutMillis);
    }

    /**
     * Reports a failure such as 2_Floor_Timeout for layers 2. The SDK load itself keeps running,
     * so a later onAdLoaded or onAdLoadFailed may still reach loadListener.
     */
    private void onLoadTimeout() {
        AdLog.dTagged("OxMaxRewardedAd", "Request MaxRewardedAd onAdLoadFailed Adapter request timeout");
        if (loadListener != null) {
            loadListener.onLoadFailed(RewardedAdController.this, layers + "_Floor_Timeout");
        }
    }
}
