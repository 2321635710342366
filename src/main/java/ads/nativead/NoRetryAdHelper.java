/*
 * A load walks adUnitIds by index, building a fresh MaxNativeAdLoader for each unit, and only a
 * failure callback moves it on to the next index. A success stores the ad and its view for showAd.
 * showAd places that view in the caller's container and reports the impression itself, while
 * hideAd and destroy undo the display and release the loader and ad. lastErrorCode serves as the
 * index of the unit in flight and is shared by loadAd, loadNextUnit and the failure callback.
 */
package ads.nativead;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;

import ads.mediation.AdLog;
import ads.mediation.AdRestrictManager;
import app.ads.events.AdEventReporter;

/**
 * MAX native-ad loader, the twin of {@link AdmobNativeAd}: tries the configured ad unit ids in
 * order with a {@link MaxNativeAdLoader} and renders the ad into the layout from
 * {@link NativeAdConfig}. Its failed loads are retried without the cap of six (BaseNativeAd).
 */
public class NoRetryAdHelper extends BaseNativeAd {

    /**
     * Replaced on every attempt in loadNextUnit. destroy uses it to release the ad.
     */
    public MaxNativeAdLoader nativeAdLoader;
    /**
     * Set together with adView on each successful load. showAd reads its network, creative and
     * revenue for the impression report.
     */
    public MaxAd nativeAd;
    public View adView;

    /**
     * One listener instance is shared by every loader this helper creates, so callbacks from any
     * unit update the same fields.
     */
    public final MaxNativeAdListener adListener = new MaxNativeAdListener() {
        @Override
        public void onNativeAdLoaded(MaxNativeAdView view, MaxAd ad) {
            // The previous ad is released before the new one replaces it.
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd);
            }
            nativeAd = ad;
            adView = view;
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            // Without waterfall info, the response count and latency are reported as -1.
            int responseCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            long latency = waterfall != null ? waterfall.getLatencyMillis() : -1;
            AdEventReporter.reportAdapterLoaded("native", unitId, placementName,
                    elapsedSince(lastLoadTime), null, ad.getNetworkName(), waterfallName,
                    responseCount, latency, ad.getCreativeId(), ad.getRevenue(), cacheDuration);
            if (eventListener != null) {
                eventListener.onFailed(unitId, placementName, elapsedSince(lastLoadTime),
                        null, ad.getNetworkName(), waterfallName, responseCount, latency,
                        ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
            AdEventReporter.reportAdapterFailed("native", adUnitId, placementName, error.getMessage(),
                    elapsedSince(lastLoadTime), cacheDuration);
            if (eventListener != null) {
                eventListener.onRequest(adUnitId, error.getCode() + "", error.getMessage(),
                        placementName, elapsedSince(lastLoadTime));
            }
            // Advances only while a later unit exists. Example with three ids: failures at index 0
            // and 1 move on to 1 and 2, and a failure at index 2 fails 2 < 2, so the chain stops.
            if (lastErrorCode < adUnitIds.size() - 1) {
                loadNextUnit();
            }
        }

        @Override
        public void onNativeAdClicked(MaxAd ad) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int responseCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
            // The report uses unitId, the unit last requested, while the failure path uses the id
            // MAX passes in.
            AdEventReporter.reportAdapterClick("native", unitId, placementName, null,
                    ad.getNetworkName(), waterfallName, responseCount, ad.getCreativeId(),
                    ad.getRevenue(), cacheDuration, cacheDuration);
            if (eventListener != null) {
                eventListener.onClicked(unitId, placementName, null, ad.getNetworkName(),
                        waterfallName, responseCount, ad.getCreativeId(), ad.getRevenue());
            }
        }
    };

    public NoRetryAdHelper(Activity activity, String adUnitIds) {
        super(activity, adUnitIds);
    }

    @Override
    public void loadAd(String placementName, boolean isReload) {
        super.loadAd(placementName, isReload);
        this.placementName = placementName;
        // The increment in loadNextUnit starts at unit 0.
        lastErrorCode = -1;
        AdLog.d2("Request MaxNativeAdHelper, " + placementName + ", mAdUnitIds : " + adUnitIds);
        loadNextUnit();
    }

    public final void loadNextUnit() {
        lastErrorCode += 1;
        // loading is true only while the last unit is being tried. With an empty list it stays
        // false, and the method returns with the index at 0.
        loading = !adUnitIds.isEmpty() && lastErrorCode == adUnitIds.size() - 1;
        if (adUnitIds.isEmpty()) {
            return;
        }
        // lastErrorCode stays within adUnitIds because of the reset in loadAd and the bound check
        // in the failure callback.
        unitId = adUnitIds.get(lastErrorCode);
        AdLog.d2("Request MaxNativeAdHelper frequency " + lastErrorCode + ", id = " + unitId);
        // The loader for the previous unit is destroyed before its replacement is created.
        if (nativeAdLoader != null) {
            nativeAdLoader.destroy();
        }
        nativeAdLoader = new MaxNativeAdLoader(unitId);
        nativeAdLoader.setNativeAdListener(adListener);
        nativeAdLoader.setRevenueListener(ad -> AdEventReporter.reportMaxAdRevenue(ad, adType, cacheDuration, cacheDuration));
        // A null or empty placement is not set on the loader.
        if (placementName != null && !placementName.isEmpty()) {
            nativeAdLoader.setPlacement(placementName);
        }
        reportAdEvent("native");
        // Without layoutIds, the loader gets no view from here. Otherwise each attempt builds a
        // new view from layoutIds.
        if (layoutIds == null) {
            nativeAdLoader.loadAd();
        } else {
            nativeAdLoader.loadAd(createNativeAdView());
        }
    }

    /** The MAX template view over the layout and view ids from {@link #layoutIds}. */
    public final MaxNativeAdView createNativeAdView() {
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(layoutIds.getLayoutId())
                .setTitleTextViewId(layoutIds.getTitleViewId())
                .setBodyTextViewId(layoutIds.getBodyViewId())
                .setIconImageViewId(layoutIds.getIconViewId())
                .setMediaContentViewGroupId(layoutIds.getMediaViewId())
                .setCallToActionButtonId(layoutIds.getCallToActionViewId())
                .setAdvertiserTextViewId(layoutIds.getAdvertiserViewId())
                .setOptionsContentViewGroupId(layoutIds.getOptionsViewId())
                .build();
        return new MaxNativeAdView(binder, activity);
    }

    @Override
    public void showAd(ViewGroup container, String placementName) {
        // Restriction is checked before readiness, and on this path resetFailTime is not called.
        if (AdRestrictManager.getInstance().isRestrictedForShow("native")) {
            AdLog.d2("show ad Restrict " + unitId);
            reportShowRestricted();
            return;
        }
        // Each early exit passes resetFailTime a reason, and the success path passes null.
        if (adView == null) {
            resetFailTime(placementName, "Ad Not Ready");
            return;
        }
        if (container == null) {
            resetFailTime(placementName, "Ad Container Not Found");
            return;
        }
        resetFailTime(placementName, null);
        // An already attached view, in this or any other container, is only made visible again.
        // The container is left as it is and no second impression is reported. Example: show,
        // hideAd, show reports one impression.
        if (adView.getParent() != null) {
            adView.setVisibility(View.VISIBLE);
            return;
        }
        // Clearing the container first leaves the ad view as its only child.
        container.removeAllViews();
        container.addView(adView);
        adView.setVisibility(View.VISIBLE);
        super.showAd(container, placementName);
        // MAX reports no native impression callback; the ad counts as displayed once it is in view.
        MaxAdWaterfallInfo waterfall = nativeAd.getWaterfall();
        String waterfallName = waterfall != null ? waterfall.getName() : null;
        int responseCount = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
        long latency = waterfall != null ? waterfall.getLatencyMillis() : -1;
        AdEventReporter.reportAdapterImpression("native", unitId, placementName, null,
                nativeAd.getNetworkName(), waterfallName, responseCount, latency,
                nativeAd.getCreativeId(), nativeAd.getRevenue(), cacheDuration, cacheDuration);
        if (eventListener != null) {
            eventListener.onDisplayed(unitId, placementName, null, nativeAd.getNetworkName(),
                    waterfallName, responseCount, latency, nativeAd.getCreativeId(), nativeAd.getRevenue());
        }
    }

    @Override
    public void hideAd() {
        // Hiding uses GONE and keeps the view attached, which lets the next showAd take the
        // visible-only path.
        if (adView != null && adView.getParent() != null) {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroy() {
        // The ad is released through the loader before the loader itself is destroyed.
        if (nativeAdLoader != null) {
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd);
            }
            nativeAdLoader.destroy();
        }
        // With both references cleared, hasNetwork returns false, and showAd exits with Ad Not
        // Ready until another load succeeds.
        nativeAd = null;
        adView = null;
        super.destroy();
    }

    @Override
    public boolean hasNetwork() {
        // True from the first successful load until destroy. A later failed attempt does not clear
        // it.
        return nativeAd != null;
    }
}
