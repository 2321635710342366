/*
 * Wraps one AppLovin MAX interstitial for a single ad unit and layer, driving load, show and
 * teardown, and reports each step to AdEventReporter and, when it is set, to eventReporter. load()
 * builds the MAX ad once. It then either requests an APS bid, whose listener starts the MAX load,
 * or computes an optional floor and loads directly. loadMaxAd() arms a timeout that fails the load
 * through loadCallback, and maxListener feeds the load, display, click and hide results back.
 * onFinish() destroys the ad so that the next load() rebuilds it.
 */
package ads.mediation;

import android.app.Activity;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import app.ads.events.AdEventReporter;
import app.config.ApsAdListener;
import app.config.ApsAdManager;
import app.sdk.SdkCore;
import ads.config.AdConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MaxInterstitialWrapper extends BaseAdTask {

    public final Activity activity;
    public final HashMap<String, String> extraParams;
    public final String placement;

    /**
     * May be null; every forward to it is guarded by a null check.
     */
    public final BaseAd eventReporter;

    /**
     * Created by load() and set back to null by onFinish(); while it is null, isReady() is false
     * and both shows and APS results are ignored.
     */
    public MaxInterstitialAd maxInterstitial;
    /**
     * Replaced on every load(), so timeouts and MAX load results report to the listener stored
     * last.
     */
    public AdControllerBase.AdLoadListener loadCallback;

    public final boolean apsEnabled;
    /**
     * Floor sent with the current load, in floorRevenue units times 1000; 0 means no floor was
     * applied.
     */
    public double floorPrice = 0;

    /**
     * Set by loadMaxAd(); the load, load-failure and display-failure durations are measured from
     * it.
     */
    public long loadStartTime;
    /**
     * Set when onFailure schedules a show; close durations are measured from it.
     */
    public long showStartTime;
    public long apsRequestTime;
    /**
     * Stored by showAdNow() and attached to revenue, display, click, hide and display-failure
     * events; it is null until the first show.
     */
    public String requestKey;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * this wrapper. scheduleTimeout() clears it before posting, so it holds at most one pending
     * timeout.
     */
    public final Handler timeoutHandler = new Handler();

    /**
     * Copies configuration into inherited fields. adDataImpressionTimeoutMillis becomes
     * timeoutMillis, which here is only attached to reports; the actual load timeout comes from
     * AdConfig.
     */
    public MaxInterstitialWrapper(String adUnitId, Activity activity, String placement, int layers,
                                  HashMap<String, String> extraParams,
                                  BaseAd eventReporter, boolean apsEnabled,
                                  long adDataImpressionTimeoutMillis, List<String> includeAdIds, float jumpHeightPercent, double floorRevenue, String adSource) {
        this.adUnitId = adUnitId;
        this.activity = activity;
        this.placement = placement;
        this.layers = layers;
        this.extraParams = extraParams;
        this.eventReporter = eventReporter;
        this.apsEnabled = apsEnabled;
        this.timeoutMillis = adDataImpressionTimeoutMillis;
        this.adType = "interstitial";
        this.allowedUnitIds = includeAdIds;
        this.jumpHeightPercent = jumpHeightPercent;
        this.floorRevenue = floorRevenue;
        this.adSource = adSource;
    }

    /**
     * Receives the APS bid requested in load(). Either outcome attaches the result to the MAX ad
     * as a local extra parameter and only then starts the MAX load, so APS loads never carry a
     * floor. If onFinish() destroyed the ad meanwhile, the result is dropped and loadCallback is
     * not called.
     */
    public final ApsAdListener apsListener = new ApsAdListener() {
        @Override
        public void onFailure(Object adError) {
            AdLog.d2("Request MaxInterstitialAd Aps onFailure" + adError);
            // Measured from apsRequestTime, which load() sets just before the APS request.
            long apsLatencyMs = elapsedSince(apsRequestTime);
            AdEventReporter.reportApsFinish("interstitial",
                    adUnitId,
                    placement,
                    adError != null ? adError.toString() : "Aps Error Is Null",
                    apsLatencyMs,
                    "Failed",
                    timeoutMillis);
            if (maxInterstitial != null) {
                maxInterstitial.setLocalExtraParameter("amazon_ad_error", adError);
                loadMaxAd();
            }
        }

        @Override
        public void onSuccess(Object dtbAdResponse) {
            AdLog.d2("Request MaxInterstitialAd Aps onSuccess");
            long apsLatencyMs = elapsedSince(apsRequestTime);
            AdEventReporter.reportApsFinish("interstitial",
                    adUnitId,
                    placement,
                    null,
                    apsLatencyMs,
                    "Success",
                    timeoutMillis);
            if (maxInterstitial != null) {
                maxInterstitial.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                loadMaxAd();
            }
        }
    };

    /**
     * Runs only when the MAX ad is created, so entries added to extraParams later reach the ad
     * only after onFinish() and the next load() rebuild it.
     */
    public void applyExtraParameters(@NonNull MaxInterstitialAd interstitialAd) {
        if (!extraParams.isEmpty()) {
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                interstitialAd.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public boolean isReady() {
        return maxInterstitial != null && maxInterstitial.isReady();
    }

    /**
     * Locale.US keeps a period as the decimal separator on any device, and two decimals are kept,
     * so 6.0 gives "6.00" and 1.234 gives "1.23".
     */
    public final String formatPrice(double p) {
        return String.format(Locale.US, "%.2f", p);
    }

    /**
     * Wall-clock difference; a start time still at 0 yields the full current epoch time.
     */
    public long elapsedSince(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Runs when the adapter timeout elapses before MAX answers. It reports failure with a reason
     * built from the layer, so layer 2 gives "2_Floor_Timeout", but it does not stop the MAX load
     * itself.
     */
    private void onTimeout() {
        AdLog.d2("Request MaxInterstitialAd onAdLoadFailed Adapter request timeout");
        if (loadCallback != null) {
            loadCallback.onLoadFailed(this, layers + "_Floor_Timeout");
        }
    }

    /**
     * Without an ad, the close test report carries an empty network name and ad unit id.
     */
    public final void notifyHidden(MaxAd ad, String mediation, String extra) {
        if (ad != null) {
            AdEventReporter.reportAdapterCloseTest("interstitial", ad.getNetworkName(), mediation, ad.getAdUnitId(), extra);
            return;
        }
        AdEventReporter.reportAdapterCloseTest("interstitial", "", mediation, "", extra);
    }

    /**
     * Shared by the direct path in load() and both APS callbacks. The request is reported in floor
     * form only when floorPrice is non-zero. The timeout is armed before loadAd(), so a request
     * that MAX never answers still fails.
     */
    public final void loadMaxAd() {
        // Reporting
        if (floorPrice == 0) {
            AdEventReporter.reportAdapterRequest("interstitial", adUnitId, placement, layers, timeoutMillis);
        } else {
            AdEventReporter.reportAdapterRequestWithFloor("interstitial", adUnitId, placement, layers, timeoutMillis, formatPrice(floorPrice), jumpHeightPercent);
        }
        loadStartTime = System.currentTimeMillis();
        scheduleTimeout();
        initialize(activity);
        maxInterstitial.loadAd();
    }

    public final void scheduleTimeout() {
        // A non-positive adapter timeout from AdConfig disables the timeout entirely. Otherwise
        // any pending timeout is removed first, so a stale one from an earlier load cannot fail
        // the new load early.
        if (AdConfig.getAdapterTimeoutMillis() <= 0) return;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(this::onTimeout, AdConfig.getAdapterTimeoutMillis());
    }


    @Override
    public void load(@NonNull AdControllerBase.AdLoadListener loadCallback) {
        this.loadCallback = loadCallback;
        if (maxInterstitial == null) {
            // Create the ad and attach the listener
            maxInterstitial = new MaxInterstitialAd(this.adUnitId);
            maxInterstitial.setListener(maxListener);

            // Extra paras
            applyExtraParameters(maxInterstitial);
            SessionTracker.getInstance().track(maxInterstitial, SdkCore.getInstance().isInitialized2());

            maxInterstitial.setExtraParameter("disable_auto_retries", "true");
        }




        // Clean floor price per-load
        if (floorPrice != 0) {
            maxInterstitial.setExtraParameter("jC7Fp", null);
        }
        floorPrice = 0;

        // Decide call Aps or Max
        if (ApsAdManager.getInstance().shouldLoadInterstitial(activity) && apsEnabled) {
            AdLog.d2("Request MaxInterstitialAd Aps " + adUnitId + ", Layers" + layers);
            this.apsRequestTime = System.currentTimeMillis();
            AdEventReporter.reportApsRequest("interstitial", this.adUnitId, this.placement, this.timeoutMillis);

            ApsAdManager.getInstance().loadInterstitialAd(
                    SdkCore.getInstance().getContext(), apsListener);
            return;
        } else {
            AdLog.d2("Request MaxInterstitialAd " + adUnitId +
                    ", Layers : " + layers +
                    ", FloorRevenue : " + this.floorRevenue +
                    ", JumpHeightPer : " + this.jumpHeightPercent
            );
            // A floor applies only to units in allowedUnitIds with a positive floorRevenue and a
            // non-negative jumpHeightPercent. For example, floorRevenue 0.005 with
            // jumpHeightPercent 0.2 gives 0.005 * 1.2 * 1000 = 6.0, sent as "6.00"; a jump of 0
            // sends floorRevenue times 1000.
            if (this.jumpHeightPercent >= 0 &&
                    this.allowedUnitIds.contains(adUnitId) &&
                    (this.floorRevenue > 0.0)) {
                MaxSdkAdapter.getInstance().disableAdCache(adUnitId);
                // Raise floorRevenue by jumpHeightPercent and scale it by 1000
                floorPrice = this.floorRevenue * (1.0F + this.jumpHeightPercent) * 1000.0;
                AdLog.d2("floorPrice : " + floorPrice);
                // Pass the floor price as an extra parameter
                maxInterstitial.setExtraParameter("jC7Fp", formatPrice(floorPrice));
            }
        }

        loadMaxAd();
    }


    @Override
    public void onFailure(@NonNull String requestKey) {
        String key = requestKey;

        this.showStartTime = System.currentTimeMillis();
        new Handler().postDelayed(() -> {
            showAdNow(key);
        }, 100);

    }

    /**
     * Stores the key before showing so that the revenue and display callbacks see it. The key is
     * also passed to MAX as the show's placement argument.
     */
    private void showAdNow(String requestKey) {
        this.requestKey = requestKey;

        if (maxInterstitial != null) {
            maxInterstitial.setRevenueListener(this::onRevenuePaid);
            AdLog.d2("NetworkName: "+ getMaxAd().getNetworkName()+ ", adUnitId: "+ adUnitId);

            maxInterstitial.showAd(requestKey, activity);
        }
    }

    /**
     * Reports the revenue from the MAX callback together with the stored requestKey and the
     * inherited timeout and retry values.
     */
    private void onRevenuePaid(MaxAd ad) {
        AdEventReporter.reportMaxAdRevenue(ad, this.requestKey, timeoutMillis, retryMillis);
    }

    @Override
    public void onStart() {
        if (eventReporter != null && maxAd != null) {
            MaxAdWaterfallInfo wf =  maxAd.getWaterfall();
            String wfName = null;
            int responsesCount = -1;
            long wfLatency = -1;
            if (wf != null) {
                wfName = wf.getName();
                responsesCount = wf.getNetworkResponses().size();
                wfLatency = wf.getLatencyMillis();
            }
            eventReporter.onFailed(adUnitId, placement, elapsedSince(loadStartTime),
                    null,
                    maxAd.getNetworkName(),
                    wfName,
                    responsesCount,
                    wfLatency,
                    maxAd.getCreativeId(),
                    maxAd.getRevenue());
        }
    }

    @Override
    public void onFinish() {
        if (maxInterstitial != null) {
            maxInterstitial.destroy();
            maxInterstitial = null;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        this.maxAd = null;
    }

    /**
     * Each callback derives the waterfall name, response count and latency from the ad, leaving
     * null and -1 when MAX gives no waterfall info.
     */
    public final MaxAdListener maxListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(@NonNull MaxAd ad) {
            AdLog.d2("MaxInterstitialAd onAdLoaded, " + adUnitId);
            maxAd = ad;
            creativeId = ad.getCreativeId();
            networkName = ad.getNetworkName();
            // Compute loaded revenue
            revenue = (floorPrice == 0) ? ad.getRevenue() : Math.max(ad.getRevenue(), floorPrice / 1000.0d);
            // Cancels the timeout so that it cannot also report failure for a load that succeeded.
            timeoutHandler.removeCallbacksAndMessages(null);

            AdLog.d2("Request MaxInterstitialAd onAdLoaded");
            MaxAdWaterfallInfo wf = ad.getWaterfall();
            String wfName = null;
            if (wf != null) {
                wfName = wf.getName();
            }
            AdLog.d2("Request MaxInterstitialAd onAdLoaded, waterfallName == " + wfName);
            int responsesCount = -1;
            long wfLatency = -1;
            if (wf != null) {
                responsesCount = wf.getNetworkResponses().size();
                wfLatency = wf.getLatencyMillis();
            }

            AdEventReporter.reportAdapterLoadedWithFloor("interstitial",
                    adUnitId,
                    placement,
                    elapsedSince(loadStartTime),
                    null,
                    networkName,
                    wfName,
                    responsesCount,
                    wfLatency,
                    creativeId,
                    ad.getRevenue(),
                    timeoutMillis,
                    formatPrice(floorPrice));

            if (loadCallback != null) {
                loadCallback.onLoaded(MaxInterstitialWrapper.this);
            }
        }

        @Override
        public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error) {
            // The adUnitId parameter shadows the field, so the failure report uses the id that MAX
            // passes back.
            AdLog.d2("MaxInterstitialAd onAdLoadFailed " + error.getMessage() + adUnitId);
            AdEventReporter.reportAdapterFailed("interstitial",
                    adUnitId,
                    placement,
                    error.getMessage(),
                    elapsedSince(loadStartTime),
                    timeoutMillis);
            // Cancels the timeout so that a failed load is not reported to loadCallback a second
            // time.
            timeoutHandler.removeCallbacksAndMessages(null);

            if (loadCallback != null) {
                loadCallback.onLoadFailed(MaxInterstitialWrapper.this, error.getMessage());
            }
        }

        @Override
        public void onAdDisplayed(@NonNull MaxAd ad) {
            MaxAdWaterfallInfo wf = ad.getWaterfall();
            String wfName = null;
            if (wf != null) {
                wfName = wf.getName();
            }
            int responsesCount = -1;
            long wfLatency = -1;
            if (wf != null) {
                responsesCount = wf.getNetworkResponses().size();
                wfLatency = wf.getLatencyMillis();
            }
            AdEventReporter.reportAdapterImpression("interstitial",
                    adUnitId,
                    placement,
                    null,
                    ad.getNetworkName(),
                    wfName,
                    responsesCount,
                    wfLatency,
                    ad.getCreativeId(),
                    ad.getRevenue(),
                    timeoutMillis,
                    retryMillis);
            if (eventReporter != null) {
                // Uses the requestKey of the current show, set by showAdNow().
                eventReporter.onDisplayed(adUnitId,
                        requestKey,
                        null,
                        ad.getNetworkName(),
                        wfName,
                        responsesCount,
                        wfLatency,
                        ad.getCreativeId(),
                        ad.getRevenue());
            }
        }

        @Override
        public void onAdHidden(@NonNull MaxAd ad) {
            // The close test report goes first, then the full close report and the forward, both
            // timed from showStartTime.
            notifyHidden(ad, "Max", "");
            MaxAdWaterfallInfo wf = ad.getWaterfall();
            String wfName = null;
            if (wf != null) {
                wfName = wf.getName();
            }
            int responsesCount = -1;
            long wfLatency = -1;
            if (wf != null) {
                responsesCount = wf.getNetworkResponses().size();
                wfLatency = wf.getLatencyMillis();
            }
            AdEventReporter.reportAdapterClose("interstitial",
                    adUnitId,
                    placement,
                    null,
                    ad.getNetworkName(),
                    wfName,
                    responsesCount,
                    wfLatency,
                    ad.getCreativeId(),
                    ad.getRevenue(),
                    elapsedSince(showStartTime),
                    timeoutMillis,
                    retryMillis);
            if (eventReporter != null) {
                eventReporter.onHidden(adUnitId,
                        requestKey,
                        null,
                        ad.getNetworkName(),
                        wfName,
                        responsesCount,
                        wfLatency,
                        ad.getCreativeId(),
                        ad.getRevenue(),
                        elapsedSince(showStartTime));
            }
        }

        @Override
        public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error) {
            AdLog.d2("onAdDisplayFailed error: " + error.getMessage());
            MaxAdWaterfallInfo wf = ad.getWaterfall();
            String wfName = null;
            if (wf != null) {
                wfName = wf.getName();
            }
            int responsesCount = -1;
            if (wf != null) {
                responsesCount = wf.getNetworkResponses().size();
            }
            AdEventReporter.reportAdapterShowFailed("interstitial",
                    adUnitId,
                    placement,
                    null,
                    ad.getNetworkName(),
                    wfName,
                    responsesCount,
                    ad.getCreativeId(),
                    error.getMessage(),
                    elapsedSince(loadStartTime),
                    timeoutMillis,
                    retryMillis);
            if (eventReporter != null) {
                // A display failure is forwarded through eventReporter.onLoaded with the error
                // message, the unit id from the ad and a duration measured from loadStartTime.
                eventReporter.onLoaded(ad.getAdUnitId(),
                        error.getMessage(),
                        requestKey,
                        null,
                        ad.getNetworkName(),
                        wfName,
                        responsesCount,
                        ad.getCreativeId(),
                        elapsedSince(loadStartTime));
            }
        }

        @Override
        public void onAdClicked(@NonNull MaxAd ad) {
            // Unlike display and hide, click events carry no waterfall latency.
            MaxAdWaterfallInfo wf = ad.getWaterfall();
            String wfName = null;
            if (wf != null) {
                wfName = wf.getName();
            }
            int responsesCount = -1;
            if (wf != null) {
                responsesCount = wf.getNetworkResponses().size();
            }
            AdEventReporter.reportAdapterClick("interstitial",
                    adUnitId,
                    placement,
                    null,
                    ad.getNetworkName(),
                    wfName,
                    responsesCount,
                    ad.getCreativeId(),
                    ad.getRevenue(),
                    timeoutMillis,
                    retryMillis);
            if (eventReporter != null) {
                eventReporter.onClicked(adUnitId,
                        requestKey,
                        null,
                        ad.getNetworkName(),
                        wfName,
                        responsesCount,
                        ad.getCreativeId(),
                        ad.getRevenue());
            }
        }
    };
}
