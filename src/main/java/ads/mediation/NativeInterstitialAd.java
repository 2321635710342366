/*
 * Loads one AppLovin MAX native ad into a custom layout and shows it full screen by handing itself
 * and the rendered view to OxNativeInterstitialActivity. load builds the loader, binds the view,
 * starts the request and arms a timeout on timeoutHandler. onNativeAdLoaded or
 * onNativeAdLoadFailed clears that timeout and notifies the AdLoadListener given to load. The
 * lifecycle hooks report to the AdEventListener and AdEventReporter, and onFinish destroys the ad
 * and clears all per-load state. Both ad and maxAd hold the loaded ad: ad drives isReady and
 * destroy, while maxAd feeds the reports.
 */
package ads.mediation;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.adsdk.android.ads.interstitial.max.OxNativeInterstitialActivity;
import com.blockpuzzle.wood.jewel.jigsaw.game.R;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.safedk.android.utils.Logger;

import ads.config.AdConfig;
import ads.nativead.NativeAdConfig;
import app.ads.events.AdEventReporter;

import java.util.HashMap;
import java.util.Map;

public class NativeInterstitialAd extends BaseAdTask {

  /**
   * A Handler built without a Looper uses the Looper of the constructing thread, so timeouts run
   * on that thread; removeCallbacksAndMessages(null) drops every pending timeout at once.
   */
  public final Handler timeoutHandler = new Handler();

  public final Activity activity;
  public final String placement;
  /**
   * Must be non-null and hold String keys and values, because applyExtraParameters calls isEmpty
   * without a null check and casts each entry to String.
   */
  public final HashMap extraParameters;
  public final AdEventListener listener;
  public final NativeAdConfig nativeAdConfig;

  public View nativeAdView;
  public MaxAd ad;
  public MaxNativeAdLoader nativeAdLoader;
  /**
   * Holds the string passed to onFailure and is sent as the source in later listener and revenue
   * reports; it is null until onFailure runs.
   */
  public String sourceTag;
  public AdLoadListener callback;
  /**
   * Set in onFailure when the activity is launched; reportLoadResult measures elapsed time from
   * it, while loadStartTime marks the start of the load request.
   */
  public long requestStartTime;
  public long loadStartTime;

  public NativeInterstitialAd(String adUnitId, Activity activity, String placement,
      int layers, HashMap extraParameters, AdEventListener listener, long timeoutMillis, String adSource) {
    this.adUnitId = adUnitId;
    this.activity = activity;
    this.placement = placement;
    this.layers = layers;
    this.extraParameters = extraParameters;
    this.listener = listener;
    this.timeoutMillis = timeoutMillis;
    this.adType = "interstitial";
    this.adSource = adSource;

    // Always built here, so every referenced view id must exist in native_ad_layout for the binder
    // in createNativeAdView.
    this.nativeAdConfig = new NativeAdConfig.NativeAdConfigBuilder()
        .setLayoutId(R.layout.native_ad_layout)
        .setTitleViewId(R.id.nativeAdTitle)
        .setBodyViewId(R.id.nativeAdBody)
        .setCallToActionViewId(R.id.nativeAdCta)
        .setMediaViewId(R.id.nativeAdMedia)
        .setIconViewId(R.id.nativeAdIcon)
        .setAdvertiserViewId(R.id.nativeAdAdvertiser)  // 광고주
        .build();
  }

  @Override
  public void load(AdLoadListener callback) {
    AdEventReporter.reportAdapterRequest("interstitial", adUnitId, placement, layers, timeoutMillis);

    this.callback = callback;
    this.nativeAdLoader = new MaxNativeAdLoader(adUnitId);
    // Extra parameters and the placement go onto the loader before loadAd, which is where the
    // request is sent.
    applyExtraParameters(nativeAdLoader);
    nativeAdLoader.setNativeAdListener(adListener);
    // The revenue listener reads sourceTag when revenue arrives, not when load is called.
    nativeAdLoader.setRevenueListener(ad -> trackAdRevenue(ad));
    if (!TextUtils.isEmpty(placement)) {
      nativeAdLoader.setPlacement(placement);
    }

    // Stamped before the request so later elapsed-time reports cover the whole load.
    loadStartTime = System.currentTimeMillis();
    AdLog.d2("Request MaxInterstitialAdHelper " + adUnitId + ", Layers" + layers);
    if (nativeAdConfig == null) {
      initialize(activity);
      nativeAdLoader.loadAd();
      scheduleTimeout();
    } else {
      // The view is built before loadAd(view) so the SDK can fill that view directly.
      MaxNativeAdView maxNativeAdView = createNativeAdView();
      initialize(activity);
      nativeAdLoader.loadAd(maxNativeAdView);
      // Armed after the request starts; only a load callback, a repeat schedule or onFinish clears
      // it.
      scheduleTimeout();

    }
  }

  @Override
  public boolean isReady() {
    // True from a successful load until onFinish clears ad.
    return ad != null;
  }

  @Override
  public void onFailure(String error) {
    // The argument is stored as sourceTag and the time as requestStartTime before the activity
    // opens, so later reports carry that tag and measure from this moment.
    this.sourceTag = error;
    this.requestStartTime = System.currentTimeMillis();

    if (listener != null && ad != null) {
      MaxAdWaterfallInfo displayedWaterfall = ad.getWaterfall();
      String displayedWaterfallName = displayedWaterfall != null ? displayedWaterfall.getName() : null;
      // A missing waterfall is reported as a -1 response count and -1 latency, here and in every
      // report below.
      int displayedResponseCount = displayedWaterfall != null ? displayedWaterfall.getNetworkResponses().size() : -1;
      long displayedLatency = displayedWaterfall != null ? displayedWaterfall.getLatencyMillis() : -1;
      listener.onDisplayed(adUnitId, sourceTag, null, ad.getNetworkName(), displayedWaterfallName, displayedResponseCount, displayedLatency, ad.getCreativeId(), ad.getRevenue());
    }

    startInterstitialActivity(activity);
  }

  @Override
  public void onStart() {
    // Reads maxAd rather than ad; both are set together on load, so nothing is reported before a
    // load succeeds.
    if (listener != null && maxAd != null) {
      MaxAdWaterfallInfo loadedWaterfall = maxAd.getWaterfall();
      String loadedWaterfallName = loadedWaterfall != null ? loadedWaterfall.getName() : null;
      int loadedResponseCount = loadedWaterfall != null ? loadedWaterfall.getNetworkResponses().size() : -1;
      long loadedLatency = loadedWaterfall != null ? loadedWaterfall.getLatencyMillis() : -1;
      listener.onFailed(adUnitId, placement, elapsedSince(loadStartTime), null, maxAd.getNetworkName(), loadedWaterfallName, loadedResponseCount, loadedLatency, maxAd.getCreativeId(), maxAd.getRevenue());
    }
  }

  @Override
  public void onFinish() {
    if (nativeAdLoader != null && ad != null) {
      // Destroy errors are only logged, so the rest of the cleanup still runs.
      try {
        nativeAdLoader.destroy(ad);
      } catch (Exception e) {
        AdLog.dTagged("OxNativeInterstitialAd", e.getMessage());
      }
    }

    nativeAdLoader = null;
    ad = null;
    nativeAdView = null;
    // Removing the pending timeout keeps a late timeout from reaching the callback after the ad is
    // torn down.
    timeoutHandler.removeCallbacksAndMessages(null);
    maxAd = null;
  }

  public void applyExtraParameters(MaxNativeAdLoader builder) {
    if (!extraParameters.isEmpty()) {
      for (Map.Entry<String, String> entry : (Iterable<Map.Entry<String, String>>) extraParameters.entrySet()) {
        builder.setExtraParameter(entry.getKey(), entry.getValue());
      }
    }
  }

  public long elapsedSince(long startTime) {
    // Wall-clock difference in milliseconds; if the start time was never set, it stays 0 and the
    // result is the whole current epoch time.
    return System.currentTimeMillis() - startTime;
  }

  public final MaxNativeAdView createNativeAdView() {
    // The binder maps each configured view id to its MAX role, and the view is inflated against
    // the activity.
    MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(nativeAdConfig.getLayoutId())
        .setTitleTextViewId(nativeAdConfig.getTitleViewId())
        .setBodyTextViewId(nativeAdConfig.getBodyViewId())
        .setIconImageViewId(nativeAdConfig.getIconViewId())
        .setMediaContentViewGroupId(nativeAdConfig.getMediaViewId())
        .setCallToActionButtonId(nativeAdConfig.getCallToActionViewId())
        .setAdvertiserTextViewId(nativeAdConfig.getAdvertiserViewId())
        .setOptionsContentViewGroupId(nativeAdConfig.getOptionsViewId())
        .build();

    return new MaxNativeAdView(binder, activity);
  }

  private void trackAdRevenue(MaxAd ad) {
    // Reports the current sourceTag and retryMillis, so revenue that arrives before onFailure
    // carries a null tag.
    AdEventReporter.reportMaxAdRevenue(ad, sourceTag, timeoutMillis, retryMillis);
  }

  public final void startInterstitialActivity(Activity activity) {
    try {
      Intent intent = new Intent(activity, OxNativeInterstitialActivity.class);
      // NEW_TASK allows the start from this context, and SINGLE_TOP reuses the activity if it is
      // already on top instead of stacking a second copy.
      intent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
      );
      // This object and the view are handed over through static setters before the start call,
      // because the Intent carries no reference to them.
      OxNativeInterstitialActivity.setNativeInterstitialAd(this);
      OxNativeInterstitialActivity.setNativeAdView(nativeAdView);
      safedkStartActivity(activity, intent);
    } catch (Throwable t) {
      AdLog.d2(t.getMessage());
    }
  }

  public final void scheduleTimeout() {
    // Uses the configured adapter timeout, not the timeoutMillis field, which is only reported; a
    // value of zero or less disables the timeout.
    if (AdConfig.getAdapterTimeoutMillis() <= 0) {
      return;
    }
    // Clearing first leaves at most one timer when load runs more than once.
    timeoutHandler.removeCallbacksAndMessages(null);
    timeoutHandler.postDelayed(this::handleTimeout, AdConfig.getAdapterTimeoutMillis());
  }

  public void reportLoadResult() {
    // Without a loaded ad, the close event is still sent with empty strings and zeros; the elapsed
    // time runs from requestStartTime.
    if(maxAd !=null) {
      MaxAdWaterfallInfo maxAdWaterfallInfo = maxAd.getWaterfall();
      String adSourceName = maxAdWaterfallInfo != null  ? maxAdWaterfallInfo.getName() : null;
      int responseCount = maxAdWaterfallInfo != null  ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
      long latency = maxAdWaterfallInfo != null  ? maxAdWaterfallInfo.getLatencyMillis() : -1;
      AdEventReporter.reportAdapterClose("interstitial", adUnitId, placement, null, maxAd.getNetworkName(),
        adSourceName, responseCount, latency, maxAd.getCreativeId(), maxAd.getRevenue(),
        elapsedSince(requestStartTime), timeoutMillis, retryMillis);

    } else {
      AdEventReporter.reportAdapterClose("interstitial", adUnitId, placement, null, "", "",
        0, 0, "", 0, elapsedSince(requestStartTime), timeoutMillis, retryMillis);
    }

    // The listener hears about the hide only when an ad was loaded.
    if (listener != null && maxAd != null) {
      MaxAdWaterfallInfo maxAdWaterfallInfo = maxAd.getWaterfall();
      String adSourceName = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getName() : null;

      int responseCount = maxAdWaterfallInfo != null  ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
      long latency = maxAdWaterfallInfo != null  ? maxAdWaterfallInfo.getLatencyMillis() : -1;
      listener.onHidden(adUnitId, sourceTag, null, maxAd.getNetworkName(), adSourceName, responseCount, latency, maxAd.getCreativeId(), maxAd.getRevenue(), elapsedSince(requestStartTime));
    }
  }

  private void handleTimeout() {
    AdLog.dTagged("OxNativeInterstitialAd", "Request onAdLoadFailed Adapter request timeout");
    if (callback != null) {
      // For example, layers 3 gives the error "3_Floor_Timeout". The loader is not stopped, so
      // onNativeAdLoaded may still arrive afterwards and call callback.onLoaded.
      callback.onLoadFailed(this, layers + "_Floor_" + "Timeout");
    }
  }

  public final MaxNativeAdListener adListener = new MaxNativeAdListener() {
    @Override
    public void onNativeAdLoaded(MaxNativeAdView maxNativeAdView, MaxAd maxAd) {
      super.onNativeAdLoaded(maxNativeAdView, maxAd);

      // maxAd and the shared creativeId, networkName and revenue fields are filled first, so every
      // report below uses this ad.
      NativeInterstitialAd.this.maxAd = maxAd;
      creativeId = maxAd.getCreativeId();
      networkName = maxAd.getNetworkName();
      revenue = maxAd.getRevenue();

      // 기존에 로드된 광고를 destroy 처리
      if(nativeAdLoader != null && ad != null) {
        nativeAdLoader.destroy(ad);
      }

      // width : match_parent, height : wrap_content
      maxNativeAdView.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      // ad and nativeAdView are replaced before callback.onLoaded, so isReady is already true
      // inside the callback.
      NativeInterstitialAd.this.ad = maxAd;
      nativeAdView = maxNativeAdView;

      // The timeout is cancelled before notifying the callback, so it cannot report a failure
      // after the success.
      timeoutHandler.removeCallbacksAndMessages(null);
      if (callback != null) {
        callback.onLoaded(NativeInterstitialAd.this);
      }

      AdLog.dTagged("OxNativeInterstitialAd", "Request onAdLoaded");

      MaxAdWaterfallInfo maxAdWaterfallInfo = maxAd.getWaterfall();
      String adSourceName = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getName() : null;
      AdLog.dTagged("OxNativeInterstitialAd", "Request onAdLoaded, waterfallName == " + adSourceName);
      int responseCount = maxAdWaterfallInfo != null  ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;
      long latency = maxAdWaterfallInfo != null  ? maxAdWaterfallInfo.getLatencyMillis() : -1;

      // The elapsed time covers the span from load to this callback.
      AdEventReporter.reportAdapterLoaded("interstitial", adUnitId, placement, elapsedSince(loadStartTime),
        null, networkName, adSourceName, responseCount, latency, creativeId,
        maxAd.getRevenue(), timeoutMillis);

      if (listener != null) {
        listener.onFailed(adUnitId, placement, elapsedSince(loadStartTime), null,
          networkName, adSourceName, responseCount, latency, creativeId, maxAd.getRevenue());
      }

    }

    @Override
    public void onNativeAdLoadFailed(String mediationAdUnitId, MaxError error) {
      super.onNativeAdLoadFailed(mediationAdUnitId, error);
      AdLog.dTagged("OxNativeInterstitialAd", "Request onAdLoadFailed " + error.getMessage() + mediationAdUnitId);
      // Stops the timeout so a failure reached here is not also reported as a timeout later.
      timeoutHandler.removeCallbacksAndMessages(null);
      if (callback != null) {
        callback.onLoadFailed(NativeInterstitialAd.this, error.getMessage());
      }

      AdEventReporter.reportAdapterFailed("interstitial", mediationAdUnitId, placement, error.getMessage(),
        elapsedSince(loadStartTime), timeoutMillis);

      if (listener != null) {
        // The numeric error code is turned into a string by concatenation.
        listener.onRequest(mediationAdUnitId, error.getCode() + "", error.getMessage(), placement, elapsedSince(loadStartTime));
      }
    }

    @Override
    public void onNativeAdClicked(MaxAd maxAd) {
      super.onNativeAdClicked(maxAd);
      MaxAdWaterfallInfo maxAdWaterfallInfo = maxAd.getWaterfall();
      String waterfallName = maxAdWaterfallInfo != null ? maxAdWaterfallInfo.getName() : null;
      // Click reports carry no latency, unlike the load and display reports.
      int responseCount = maxAdWaterfallInfo != null  ? maxAdWaterfallInfo.getNetworkResponses().size() : -1;

      AdEventReporter.reportAdapterClick("interstitial", adUnitId, placement,
        null, maxAd.getNetworkName(),
        waterfallName,
        responseCount,
        maxAd.getCreativeId(), maxAd.getRevenue(), timeoutMillis, retryMillis);

      if (listener != null) {
        listener.onClicked(adUnitId, sourceTag, null, maxAd.getNetworkName(),
          waterfallName,
          responseCount,
          maxAd.getCreativeId(), maxAd.getRevenue());
      }
    }

  };

  /**
   * Logs the call and then starts the activity; a null intent is ignored, but the activity must be
   * non-null.
   */
  public static void safedkStartActivity(Activity activity, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }

    activity.startActivity(intent);
  }

}
