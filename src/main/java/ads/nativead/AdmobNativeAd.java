/*
 * Loads an AdMob native ad by trying each id in adUnitIds in turn, inflates the configured layout
 * around the loaded ad, and shows or hides it in a caller's container. A load starts in loadAd,
 * which resets the unit index and calls loadNextUnit; the AdLoader then calls onNativeAdLoaded on
 * success or adListener.onAdFailedToLoad on failure, which moves to the next id while any remain.
 * SDK callbacks are reported through AdEventReporter and forwarded to the base class's
 * eventListener, which updates shared status fields and notifies the user callback. nativeAd and
 * adView hold the current ad and its bound view between load, show, hide and destroy.
 */
package ads.nativead;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ads.mediation.AdLog;
import ads.mediation.AdRestrictManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import app.ads.events.AdEventReporter;

/**
 * AdMob native-ad implementation. Tries the configured ad unit ids in order
 * and binds the loaded ad into the layout from {@link NativeAdConfig}.
 */
public class AdmobNativeAd extends BaseNativeAd {

    /**
     * The latest loaded ad; replaced and destroyed when a different ad arrives, and read by the
     * listeners to name the mediation adapter.
     */
    public NativeAd nativeAd;

    /**
     * The bound view for nativeAd, or null before a load, after destroy, or when no layout config
     * is set; showAd treats null as not ready.
     */
    public NativeAdView adView;

    /** Paid-event listener — reports ad revenue. */
    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Falls back to "unknown" when no ad or response info is present, unlike the other
            // listeners, which pass null.
            String networkName = nativeAd != null && nativeAd.getResponseInfo() != null
                    ? nativeAd.getResponseInfo().getMediationAdapterClassName() : "unknown";
            AdEventReporter.reportAdRevenue(unitId, "native",
                    networkName, adValue, adType, cacheDuration, cacheDuration);
        }
    };

    /** Inner AdMob {@link AdListener} that drives the load callbacks. */
    public final AdListener adListener = new AdListener() {

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            // The mediation adapter class name serves as the network name in every report here.
            String networkName = nativeAd != null && nativeAd.getResponseInfo() != null
                    ? nativeAd.getResponseInfo().getMediationAdapterClassName() : null;
            AdEventReporter.reportAdapterClick("native", unitId, placementName,
                    null, networkName, null, 0, null, 0.0,
                    cacheDuration, cacheDuration);
            if (eventListener != null) {
                eventListener.onClicked(unitId, placementName,
                        null, networkName, null, 0, null, 0.0);
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            String networkName = nativeAd != null && nativeAd.getResponseInfo() != null
                    ? nativeAd.getResponseInfo().getMediationAdapterClassName() : null;
            // The close duration is measured from lastShowTime, which the base eventListener sets
            // in onDisplayed.
            AdEventReporter.reportAdapterClose("native", unitId, placementName,
                    null, networkName, null, 0, 0L, null,
                    0.0, elapsedSince(lastShowTime), cacheDuration, cacheDuration);
            if (eventListener != null) {
                eventListener.onHidden(unitId, placementName,
                        null, networkName, null, 0, 0L, null,
                        0.0, elapsedSince(lastShowTime));
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            super.onAdFailedToLoad(error);
            // The numeric code is turned into a string for the callback.
            String errorCode = "" + error.getCode();
            String errorMsg = error.getMessage();
            AdEventReporter.reportAdapterFailed("native", unitId, placementName, errorMsg,
                    elapsedSince(lastLoadTime), cacheDuration);
            if (eventListener != null) {
                // onRequest in the base listener reports the failure once per load cycle and may
                // post a delayed reload.
                eventListener.onRequest(unitId, errorCode, errorMsg, placementName, elapsedSince(lastLoadTime));
            }
            // Falls through to the next id only while one remains; with three ids, failures at
            // index 0 and 1 advance to 1 and 2, and a failure at index 2 ends the chain.
            if (lastErrorCode < adUnitIds.size() - 1) {
                loadNextUnit();
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            String networkName = nativeAd != null && nativeAd.getResponseInfo() != null
                    ? nativeAd.getResponseInfo().getMediationAdapterClassName() : null;
            AdEventReporter.reportAdapterImpression("native", unitId, placementName,
                    null, networkName, null, 0, 0L, null,
                    0.0, cacheDuration, cacheDuration);
            if (eventListener != null) {
                eventListener.onDisplayed(unitId, placementName,
                        null, networkName, null, 0, 0L, null, 0.0);
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (eventListener != null) {
                eventListener.onAdOpened();
            }
        }
    };

    public AdmobNativeAd(Activity activity, String adType) {
        super(activity, adType);
    }

    @Override
    public void loadAd(String placementName, boolean isReload) {
        // The base call stamps lastLoadTime and cacheDuration first, so the elapsed times reported
        // by later callbacks start here.
        super.loadAd(placementName, isReload);
        this.placementName = placementName;
        // Starts at -1 because loadNextUnit increments before reading, so the first request uses
        // index 0.
        lastErrorCode = -1;
        AdLog.d2("Request AdmobNativeAdHelper \uff0c" + placementName +
                ", mAdUnitIds : " + adUnitIds.toString());
        loadNextUnit();
    }

    public final void loadNextUnit() {
        lastErrorCode += 1;
        // loading is true only for the last id in the list, e.g. index 2 of three ids.
        loading = !adUnitIds.isEmpty() && (lastErrorCode == adUnitIds.size() - 1);
        // Requires a non-empty adUnitIds and an index within range; get throws otherwise.
        unitId = adUnitIds.get(lastErrorCode);
        AdLog.d2("Request AdmobNativeAdHelper frequency " + lastErrorCode + ", id = " + unitId);

        AdmobNativeAd self = this;

        // Built with the application context rather than the activity; the same adListener
        // instance is reused for each unit tried.
        AdLoader loader = new AdLoader.Builder(activity.getApplicationContext(), unitId)
                .forNativeAd(self::onNativeAdLoaded)
                .withAdListener(adListener)
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();

        AdRequest.Builder builder = new AdRequest.Builder();
        reportAdEvent("native");
        loader.loadAd(builder.build());
    }

    private void onNativeAdLoaded(NativeAd ad) {
        // A different previous ad is destroyed before being dropped; the same instance arriving
        // again is kept.
        if (nativeAd != null && nativeAd != ad) {
            nativeAd.destroy();
        }
        nativeAd = ad;
        // Returns null when layoutIds is not set, leaving the ad loaded but not showable.
        adView = createNativeAdView(activity.getApplicationContext(), ad);
        nativeAd.setOnPaidEventListener(paidEventListener);

        ResponseInfo responseInfo = ad.getResponseInfo();
        String networkName = responseInfo != null
                ? responseInfo.getMediationAdapterClassName() : null;
        AdEventReporter.reportAdapterLoaded("native", unitId, placementName,
                elapsedSince(lastLoadTime), null, networkName, null, 0, 0L,
                null, 0.0, cacheDuration);
        if (eventListener != null) {
            // In BaseNativeAd, onFailed is the handler that records load success, cancels any
            // pending reload, resets retryCount and calls the user's onAdLoaded.
            eventListener.onFailed(unitId, placementName, elapsedSince(lastLoadTime),
                    null, networkName, null, 0, 0L, null, 0.0);
        }
    }

    /**
     * Inflate the layout from {@link #layoutIds} and bind all views to the native ad.
     */
    public final NativeAdView createNativeAdView(Context context, NativeAd ad) {
        // Without a layout config nothing can be bound, so no view is made.
        if (layoutIds == null) {
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent and then wrapped in a new NativeAdView, which becomes the
        // ad's root view.
        android.view.View inflated = inflater.inflate(layoutIds.getLayoutId(), null);
        NativeAdView nativeAdView = new NativeAdView(context);
        nativeAdView.addView(inflated);

        // Each asset view is optional: an id missing from the layout leaves that asset unbound.
        TextView headline = nativeAdView.findViewById(layoutIds.getTitleViewId());
        if (headline != null) {
            headline.setText(ad.getHeadline());
            nativeAdView.setHeadlineView(headline);
        }

        TextView body = nativeAdView.findViewById(layoutIds.getBodyViewId());
        if (body != null) {
            body.setText(ad.getBody());
            nativeAdView.setBodyView(body);
        }

        TextView cta = nativeAdView.findViewById(layoutIds.getCallToActionViewId());
        if (cta != null) {
            cta.setText(ad.getCallToAction());
            nativeAdView.setCallToActionView(cta);
        }

        ImageView icon = nativeAdView.findViewById(layoutIds.getIconViewId());
        if (icon != null) {
            if (ad.getIcon() != null) {
                icon.setImageDrawable(ad.getIcon().getDrawable());
            }
            // The icon view is registered even when the ad has no icon image.
            nativeAdView.setIconView(icon);
        }

        android.view.View mediaViewRaw = nativeAdView.findViewById(layoutIds.getMediaViewId());
        MediaView mediaView = findOrWrapMediaView(mediaViewRaw);
        if (mediaView != null) {
            nativeAdView.setMediaView(mediaView);
        }

        // Called after all asset views are registered so the SDK can attach the ad to them.
        nativeAdView.setNativeAd(ad);
        return nativeAdView;
    }

    /**
     * Returns the view itself if it is a {@link MediaView}; otherwise hides it and
     * inserts a new MediaView right after it with the same layout params.
     */
    public static MediaView findOrWrapMediaView(android.view.View view) {
        if (view == null) {
            return null;
        }
        if (view instanceof MediaView) {
            return (MediaView) view;
        }
        Context context = view.getContext();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        MediaView wrapped = new MediaView(context.getApplicationContext());
        // Assumes the view has a ViewGroup parent; a detached view would fail here.
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        // The original stays in the layout as invisible, keeping its space, while the new
        // MediaView goes right after it with the same layout params.
        view.setVisibility(android.view.View.INVISIBLE);
        parent.addView(wrapped, index + 1, params);
        return wrapped;
    }

    @Override
    public void showAd(ViewGroup container, String placementName) {
        // Restriction is checked before readiness, so a restricted show is reported even when no
        // ad is loaded.
        if (AdRestrictManager.getInstance().isRestrictedForShow("native")) {
            AdLog.d2("show ad Restrict " + unitId);
            reportShowRestricted();
            return;
        }

        if (adView == null) {
            resetFailTime(placementName, "Ad Not Ready");
            return;
        }

        if (container == null) {
            resetFailTime(placementName, "Ad Container Not Found");
            return;
        }

        // A null status reports the show attempt as ready.
        resetFailTime(placementName, null);

        // An already attached view was only hidden by hideAd, so it is made visible again without
        // re-adding it or reporting a new show.
        if (adView.getParent() != null) {
            if (adView.getVisibility() == android.view.View.GONE) {
                adView.setVisibility(android.view.View.VISIBLE);
            }
        } else {
            // Clears the container so the ad view is its only child.
            container.removeAllViews();
            container.addView(adView);
            adView.setVisibility(android.view.View.VISIBLE);
            // Only a first attach reports the show through the base class.
            super.showAd(container, placementName);
        }
    }

    @Override
    public void hideAd() {
        if (adView != null && adView.getParent() != null) {
            // GONE keeps the view attached, so a later showAd only flips it back to visible.
            adView.setVisibility(android.view.View.GONE);
        }
    }

    @Override
    public void destroy() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        adView = null;
        // The base destroy cancels the pending reload, clears the user callback and marks the
        // loader idle.
        super.destroy();
    }

    @Override
    public boolean hasNetwork() {
        // True once any ad has loaded; the base class includes this in its show-status reports.
        return nativeAd != null;
    }
}
