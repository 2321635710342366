/*
 * Loads and shows a MAX banner, trying the configured ad units in order and falling back to a
 * native ad in the same container while no banner is loaded. loadAd resets the unit index and
 * starts both requests. Each banner load failure moves on to a new MaxAdView for the next unit,
 * and on the last unit an Amazon bid may be fetched first through amazonListener, which then
 * starts the banner load. showBannerIn stores the container and placement that the listeners reuse
 * later: maxListener puts the banner back in when it loads after the fallback was shown, and
 * nativeListener shows the native ad when it arrives while the banner is still missing. The shared
 * flags adLoaded, bannerShown and nativeShown decide which ad fills the slot.
 */
package ads.banner;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import ads.mediation.AdLog;
import ads.mediation.AdRestrictManager;
import ads.mediation.SessionTracker;

import ads.nativead.AdmobNativeAd;
import ads.nativead.BaseNativeAd;
import ads.nativead.NativeAdCallback;
import ads.nativead.NativeAdConfig;
import ads.nativead.NoRetryAdHelper;

import ads.config.AdConfig;
import app.ads.events.AdEventReporter;
import app.config.ApsAdListener;
import app.config.ApsAdManager;
import com.blockpuzzle.wood.jewel.jigsaw.game.R;
import app.sdk.SdkCore;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Map;

public class MaxBannerAdHelper extends BannerAdBase {
    private static final String TAG = "MaxBannerAdHelper";
    /**
     * The current unit's view; loadNextAdView replaces it on every attempt, so listeners and show
     * methods act on the latest unit's view.
     */
    public MaxAdView adView;
    /**
     * Native fallback; stays null until loadNativeAd finds a non-empty unit id, and is set back to
     * null once a banner load replaces it.
     */
    public BaseNativeAd nativeAd;
    /**
     * Volatile because the SDK listener callbacks write it while show paths read it through
     * hasNetwork.
     */
    public volatile boolean adLoaded;
    /**
     * Only resumeAd sets it, always to true; when false, loadBannerAd stops refresh before every
     * load.
     */
    public boolean autoRefresh = true;
    /**
     * Last container given to showBannerIn; showNativeAd and the banner swap in
     * maxListener.onAdLoaded draw into it.
     */
    public ViewGroup adContainer;
    public boolean nativeShown = false;
    public boolean bannerShown = false;
    public String nativeAdUnitId;
    /**
     * Placement of the last show, kept apart from placementName, which is the placement of the
     * load.
     */
    public String placement;
    /**
     * Set just before an Amazon bid request so amazonListener can report how long the bid took.
     */
    public long lastRequestTime;

    public MaxBannerAdHelper(Activity activity, String unitId) {
        super(activity, unitId);
    }

    /**
     * Registered as the revenue listener on each new view, so every unit's paid events are
     * reported with the show placement.
     */
    private void reportRevenue(MaxAd maxAd) {
        AdEventReporter.reportMaxAdRevenue(maxAd, placement, cacheDuration, cacheDuration);
    }

    @Override
    public boolean hasNetwork() {
        // Reflects only the MAX banner; a ready native ad does not count here.
        return adLoaded;
    }

    @Override
    public void loadAd(String placementName, boolean enabled) {
        super.loadAd(placementName, enabled);
        adLoaded = false;
        this.placementName = placementName;
        // lastErrorCode serves as the index into adUnitIds; -1 makes the first loadNextAdView use
        // index 0. With three units, failures walk the index through 0, 1 and 2 and stop there.
        lastErrorCode = -1;
        AdLog.dTagged(TAG, "Request MaxBannerAdHelper \uff0c" + placementName + ", mAdUnitIds : " + adUnitIds.toString());
        // Banner and native requests start together so the fallback can be ready if every banner
        // unit fails.
        loadNextAdView();
        loadNativeAd();
    }

    public void applyExtraParameters(MaxAdView adView) {
        if (!extras.isEmpty()) {
            for (Map.Entry<String, String> entry : extras.entrySet())
                adView.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Leaves autoRefresh unchanged, so a later showBannerIn restarts refresh unless loadBannerAd
     * stops it again.
     */
    public final void disableAutoRefresh() {
        if (adView != null) {
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        }
    }

    public final void loadNextAdView() {
        lastErrorCode++;
        // True only on the last unit, e.g. index 2 of three units.
        loading = !adUnitIds.isEmpty() && lastErrorCode == adUnitIds.size() - 1;
        // unitId is updated here so that reports and listener calls name the unit in use.
        unitId = adUnitIds.get(lastErrorCode);
        AdLog.dTagged(TAG, "Request MaxBannerAdHelper frequency " + lastErrorCode + " ,id = " + unitId);
        onPause();
        adView = new MaxAdView(unitId);
        applyExtraParameters(adView);
        adView.setListener(maxListener);
        adView.setRevenueListener(this::reportRevenue);
        // Width fills the parent and height follows the adaptive banner size. For example, 50 dp
        // at a screen density of 2.0 gives 100 px.
        int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp);
        adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        adView.setExtraParameter("adaptive_banner", String.valueOf(enabled));
        if (!TextUtils.isEmpty(placementName)) {
            adView.setPlacement(placementName);
        }
        SessionTracker.getInstance().bind(adView, SdkCore.getInstance().isInitialized2());
        // On the last ad unit an Amazon bid is fetched first; the banner loads once it answers.
        if (ApsAdManager.getInstance().shouldLoadBanner(SdkCore.getInstance().getContext()) && !adUnitIds.isEmpty() && lastErrorCode == adUnitIds.size() - 1) {
            // Amazon bids are requested only on the last unit; earlier units, or any unit when APS
            // banners are off, load at once in the else branch.
            this.lastRequestTime = System.currentTimeMillis();
            AdEventReporter.reportApsRequest("banner", unitId, placementName, cacheDuration);
            ApsAdManager.getInstance().loadBannerAd(SdkCore.getInstance().getContext(), amazonListener);
        } else {
            loadBannerAd();
        }
    }

    public final void loadNativeAd() {
        // A native ad that has already loaded is kept; only a missing or unloaded one is replaced.
        if (nativeAd == null || !nativeAd.hasNetwork()) {
            nativeAdUnitId = AdConfig.getNativeBannerUnitId();
            AdLog.dTagged(TAG, "Request Native2BannerId : " + nativeAdUnitId);
            // With no configured id there is no fallback, and any existing nativeAd is left as it
            // is.
            if (TextUtils.isEmpty(nativeAdUnitId)) {
                return;
            }

            if (nativeAd != null) {
                // The old instance is destroyed before a new one replaces it.
                nativeAd.destroy();
            }
            // Ids containing "ca-app-pub" go to AdmobNativeAd; every other id goes to
            // NoRetryAdHelper.
            if (nativeAdUnitId.contains("ca-app-pub")) {
                nativeAd = new AdmobNativeAd(activity, nativeAdUnitId);
            } else {
                nativeAd = new NoRetryAdHelper(activity, nativeAdUnitId);
            }
            nativeAd.setLayoutIds(new NativeAdConfig.NativeAdConfigBuilder()
                    .setLayoutId(R.layout.native_banner)
                    .setTitleViewId(R.id.title)
                    .setBodyViewId(R.id.body)
                    .setCallToActionViewId(R.id.callToAction)
                    .setIconViewId(R.id.icon).build());
            nativeAd.setListener(nativeListener);
            nativeAd.requestLoad();
        }
    }

    public final void showNativeAd() {
        if (adContainer != null && nativeAd != null) {
            // Set before showing so that maxListener.onAdLoaded knows to swap the banner back in.
            nativeShown = true;
            nativeAd.showAd(adContainer, placement);
            if (adEventListener != null) {
                // A native display carries no size, network or waterfall details, so the listener
                // gets nulls and zeros.
                adEventListener.onDisplayed(unitId, placement, null, null, null, 0, 0, null, 0);
            }
        } else {
            // A missing container or native ad is reported as a native show failure, timed from
            // lastShowTime.
            AdEventReporter.reportAdShowFailed("native", nativeAdUnitId, placementName, "", "",
                    "", -1, "", "Ad container is null", elapsedSince(lastShowTime), cacheDuration);
        }
    }

    @Override
    public void hideAd() {
        if (adView != null) {
            // Acts only when a banner view exists. nativeShown is not cleared here.
            adView.setVisibility(View.GONE);
            bannerShown = false;
            disableAutoRefresh();
            if (nativeAd != null) {
                nativeAd.hideAd();
            }
        }
    }

    @Override
    public void resumeAd() {
        this.autoRefresh = true;
        if (adView != null) {
            adView.startAutoRefresh();
        }
    }


    public final void loadBannerAd() {
        // With refresh turned off, the view is stopped before each load so the loaded banner does
        // not refresh on its own.
        if (!autoRefresh) {
            disableAutoRefresh();
        }
        reportAdEvent("banner");
        // Relies on adView having been created by loadNextAdView, which runs before every path
        // that reaches this call.
        adView.loadAd();
    }

    @Override
    public void showBannerIn(ViewGroup container, String placement) {
        // The restriction check comes before anything is stored, so a restricted show leaves the
        // container and placement unchanged.
        if (AdRestrictManager.getInstance().isRestrictedForShow("banner")) {
            AdLog.dTagged(TAG, "show ad Restrict " + unitId);
            notifyShowRestricted();
            return;
        }
        if (adView != null && container != null) {
            this.adContainer = container;
            this.placement = placement;
            // The reason passed is null when the banner has loaded and "Ad Not Ready" otherwise.
            resetFailTime(placement, hasNetwork() ? null : "Ad Not Ready");
            // Returns with bannerShown false, so no listener callback later draws into this
            // container.
            if (AdConfig.isAdTypeDisabled("banner")) {
                AdEventReporter.reportMemoryLimited("banner", unitId, placement, cacheDuration);
                return;
            }
            if (autoRefresh) {
                adView.startAutoRefresh();
            }
            // Without a loaded banner, a ready native ad fills the slot instead.
            if (!hasNetwork() && nativeAd != null && nativeAd.hasNetwork()) {
                showNativeAd();
                // bannerShown stays false on this path, and nativeShown is set inside
                // showNativeAd.
                return;
            }
            bannerShown = true;
            adView.setVisibility(View.VISIBLE);
            // A view can have only one parent, and addView on a view that is still attached
            // elsewhere throws IllegalStateException, so the view is detached first.
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }
            // Clearing the container also removes a native fallback that was shown there.
            container.removeAllViews();
            container.addView(adView);
            super.showBannerIn(container, placement);
        } else {
            // Records a failure with this reason and shows nothing.
            resetFailTime(placement, "AdView is null or AdContainer is null");
        }
    }

    /**
     * Covers the case where the banner failed while the native ad was still loading, so the
     * earlier fallback attempt had nothing to show.
     */
    public final NativeAdCallback nativeListener = new NativeAdCallback() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // When the native ad loads while the slot expects a banner that has not loaded,
            // the native ad is shown again.
            if (bannerShown && !hasNetwork()) {
                showNativeAd();
            }
        }
    };
    /**
     * Success and failure both end in loadBannerAd, so the MAX load runs either way. The bid
     * response or the error is attached to the view as a local extra.
     */
    public final ApsAdListener amazonListener = new ApsAdListener() {
        @Override
        public void onSuccess(Object o) {
            AdEventReporter.reportApsFinish("banner", unitId, placementName, null,
                    elapsedSince(lastRequestTime), "Success", cacheDuration);
            // If no view exists, the bid result is only reported and no load starts.
            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_response", o);
                loadBannerAd();
            }
        }

        @Override
        public void onFailure(Object o) {
            AdEventReporter.reportApsFinish("banner", unitId, placementName, null,
                    elapsedSince(lastRequestTime), "Failed", cacheDuration);
            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_error", o);
                loadBannerAd();
            }
        }
    };
    /**
     * In every callback, missing waterfall info gives a null waterfall name and -1 for responses
     * and latency.
     */
    public final MaxAdViewAdListener maxListener = new MaxAdViewAdListener() {

        @Override
        public void onAdDisplayed(MaxAd ad) {
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int responses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long latency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

            AdEventReporter.reportAdapterImpression("banner", unitId,
                    placementName, ad.getSize().toString(), ad.getNetworkName(),
                    waterfallName, responses, latency, ad.getCreativeId(),
                    ad.getRevenue(), cacheDuration, cacheDuration);
            if (adEventListener != null) {
                adEventListener.onDisplayed(unitId, placement, ad.getSize().toString(), ad.getNetworkName(),
                        waterfallName, responses, latency, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int responses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long latency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

            AdEventReporter.reportAdapterClose("banner", unitId,
                    placementName, ad.getSize().toString(), ad.getNetworkName(),
                    waterfallName, responses, latency, ad.getCreativeId(),
                    ad.getRevenue(), elapsedSince(lastShowTime), cacheDuration, cacheDuration);
            if (adEventListener != null) {
                adEventListener.onHidden(unitId, placement, ad.getSize().toString(), ad.getNetworkName(),
                        waterfallName, responses, latency, ad.getCreativeId(), ad.getRevenue(), elapsedSince(lastShowTime));
            }
        }

        // Reported only; adEventListener is not told about display failures.
        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int responses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;

            AdEventReporter.reportAdapterShowFailed("banner", unitId,
                    placementName, ad.getSize().toString(), ad.getNetworkName(),
                    waterfallName, responses, ad.getCreativeId(), error.getMessage(),
                    elapsedSince(lastShowTime), cacheDuration, cacheDuration);
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int responses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            AdEventReporter.reportAdapterClick("banner", unitId,
                    placementName, ad.getSize().toString(), ad.getNetworkName(),
                    waterfallName, responses, ad.getCreativeId(), ad.getRevenue(),
                    cacheDuration, cacheDuration);
            if (adEventListener != null) {
                adEventListener.onClicked(unitId, placement, ad.getSize().toString(),
                        ad.getNetworkName(), waterfallName, responses, ad.getCreativeId(), ad.getRevenue());
            }
        }

        // Collapse and expand are passed to adEventListener as onAdEnded and onAdStarted.
        @Override
        public void onAdCollapsed(MaxAd ad) {
            if (adEventListener != null) {
                adEventListener.onAdEnded();
            }
        }

        @Override
        public void onAdLoadFailed(String id, MaxError error) {
            // The id given here is the failing unit's id, which is passed to the report and the
            // listener.
            adLoaded = false;
            AdEventReporter.reportAdapterFailed("banner", id,
                    placementName, error.getMessage(), elapsedSince(lastLoadTime), cacheDuration);
            if (adEventListener != null) {
                adEventListener.onRequest(id, error.getCode() + "", error.getMessage(), placementName, elapsedSince(lastLoadTime));
            }
            // Advances only while units remain. With three units, a failure at index 2 stops
            // retries and leaves adLoaded false.
            if (lastErrorCode < adUnitIds.size() - 1) {
                loadNextAdView();
            }
            // The slot was meant for the banner, so the native fallback fills it while the next
            // unit loads.
            if (bannerShown) {
                showNativeAd();
            }
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            // Makes hasNetwork true, so the next showBannerIn shows the banner instead of the
            // native ad.
            adLoaded = true;
            String waterfallName;
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            if (waterfallInfo != null) {
                waterfallName = waterfallInfo.getName();
            } else {
                waterfallName = null;
            }
            AdLog.dTagged(TAG, "Request onAdLoaded, waterfallName == " + waterfallName);

            int responses = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long latency = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;
            AdEventReporter.reportAdapterLoaded("banner", unitId,
                    placementName, elapsedSince(lastLoadTime), ad.getSize().toString(),
                    ad.getNetworkName(), waterfallName, responses, latency,
                    ad.getCreativeId(), ad.getRevenue(), cacheDuration);

            if (adEventListener != null) {
                adEventListener.onFailed(unitId, placementName,
                        elapsedSince(lastLoadTime), ad.getSize().toString(), ad.getNetworkName(),
                        waterfallName, responses, latency, ad.getCreativeId(), ad.getRevenue());
            }
            // The banner replaces the native fallback, or the next unit's view replaces the
            // empty one of a failed unit, in the slot that was shown meanwhile.
            if (nativeShown || (bannerShown && adView.getParent() == null)) {
                nativeShown = false;
                // Reuses the container and placement stored by the earlier show.
                showBannerIn(adContainer, placement);
                if (nativeAd != null) {
                    nativeAd.destroy();
                    // Setting the field to null makes the null check in loadNativeAd pass, so a
                    // fresh native ad is requested for the next fallback.
                    nativeAd = null;
                }
                loadNativeAd();
            }
        }

        @Override
        public void onAdExpanded(MaxAd ad) {
            if (adEventListener != null) {
                adEventListener.onAdStarted();
            }
        }
    };
}
