/*
 * Connects the AppLovin MAX adapter interfaces to the Crackle core SDK for banner, MREC and
 * leaderboard views, interstitial, rewarded, app-open and native ads. Each load method sets the
 * pending SSP name and calls updateUserAndMediationInfo, which writes consent, mute and
 * per-network mediation tags into shared singletons. It then builds the matching Crackle ad
 * object, forwards its callbacks to the MAX listener, applies the percent and country from the
 * custom parameters, and starts the load. The ad objects are kept in instance fields, so each show
 * call acts on the object made by the last load of that format, and onDestroy releases them all.
 * Initialize, load, show and destroy catch any Throwable and send its stack trace to
 * MediationManager rather than passing it to MAX.
 */
package tech.jalvalor.mediation.max;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.impl.mediation.MaxRewardImpl;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxAppOpenAdapter;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxNativeAdAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxAppOpenAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.sdk.AppLovinSdk;
import com.unity3d.ads.UnityAds;
import com.unity3d.mediation.LevelPlay;
import com.vungle.ads.VungleAds;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import tech.jalvalor.core_sdk.AdSize;
import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.CrackleSdk;
import tech.jalvalor.core_sdk.CrackleSettings;
import tech.jalvalor.core_sdk.ads.CrackleAdLoader;
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd;
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd;
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView;
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd;
import tech.jalvalor.core_sdk.ads.nativeads.CrackleMaxNativeAdView;
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd;
import tech.jalvalor.core_sdk.core.AdConfig;
import tech.jalvalor.core_sdk.core.AdRevenueBinder;
import tech.jalvalor.core_sdk.core.MediationManager;
import tech.jalvalor.core_sdk.listener.CrackleAdListener;
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener;

@Keep
public class CrackleMediationAdapter extends MediationAdapterBase implements MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter, MaxAppOpenAdapter, MaxNativeAdAdapter {

    /**
     * Passed with the success status to the initialization completion listener.
     */
    private static final String DOMAIN_NAME = "adnetwork";
    /**
     * Each field holds the ad object from the most recent load of its format, one per adapter
     * instance. A new load replaces the field without releasing the previous object. The show
     * methods read these fields, and onDestroy releases and clears them.
     */
    private CrackleMediationAdView crackleAdView;
    private CrackleInterstitialAd crackleInterstitialAd;
    private CrackleRewardedAd crackleRewardedAd;
    private CrackleAppOpenAd crackleAppOpenAd;
    /**
     * Used only for native ads; it is built by loadNativeAd and destroyed in onDestroy.
     */
    private CrackleAdLoader crackleAdLoader;

    public CrackleMediationAdapter(AppLovinSdk sdk) {
        super(sdk);
    }

    @Override
    public String getAdapterVersion() {
        return "1.2.4.0";
    }

    @Override
    public String getSdkVersion() {
        return "1.2.4";
    }

    /**
     * Success is reported only from inside the SDK's initialization callback. If anything throws
     * before that, the exception is reported and the completion listener is not called from here.
     */
    @Override
    public void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener onCompletionListener) {
        try {
            // Set before the settings update and the SDK call, in the same order used by each load
            // method.
            MediationManager.INSTANCE.setPendingSspName("1");
            updateUserAndMediationInfo(parameters);
            // The application context is used so the SDK does not hold on to the Activity that MAX
            // passed in.
            CrackleSdk.INSTANCE.initialize(activity.getApplicationContext(), () ->
                onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, DOMAIN_NAME)
            );
        } catch (Throwable t) {
            // The stack trace is flattened with Arrays.toString into one string and sent with a
            // fixed adapter and version tag. The exception message and type are not included.
            MediationManager.INSTANCE.reportSspException(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.4.0");
        }
    }

    /**
     * Handles the three view formats MAX asks for. Any other format fails at once with
     * INVALID_CONFIGURATION.
     */
    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters parameters, MaxAdFormat adFormat, Activity activity, MaxAdViewAdapterListener listener) {
        try {
            MediationManager.INSTANCE.setPendingSspName("1");
            updateUserAndMediationInfo(parameters);
            crackleAdView = new CrackleMediationAdView(activity);
            // Each MAX format maps to exactly one Crackle AdSize: BANNER to BANNER, MREC to
            // RECTANGLE and LEADER to LEADERBOARD.
            if (adFormat == MaxAdFormat.BANNER) {
                crackleAdView.setAdSizes(AdSize.BANNER.INSTANCE);
            } else if (adFormat == MaxAdFormat.MREC) {
                crackleAdView.setAdSizes(AdSize.RECTANGLE.INSTANCE);
            } else if (adFormat == MaxAdFormat.LEADER) {
                crackleAdView.setAdSizes(AdSize.LEADERBOARD.INSTANCE);
            } else {
                // This returns before a listener is attached or a load is started, so the MAX
                // listener gets this failure and nothing else.
                listener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
                return;
            }

            crackleAdView.setListener(new CrackleAdViewAdListener() {
                @Override
                public void onAdClicked() {
                    listener.onAdViewAdClicked();
                }

                @Override
                public void onAdFailedToLoad(AdsError adError) {
                    // Every load error maps to NO_FILL, whatever the AdsError contains.
                    listener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
                }

                @Override
                public void onAdLoaded(double floor) {
                    // The view comes from the crackleAdView field when the callback runs, not from
                    // a local variable captured at load time.
                    listener.onAdViewAdLoaded(crackleAdView.getView());
                }
            });
            // Missing keys fall back to an empty country and a percent of "0" (see
            // getServerParams).
            ServerParams serverParams = getServerParams(parameters.getCustomParameters());
            try {
                // The percent must be an integer string. For example, "25" gives 25 / 100.0 =
                // 0.25, and a missing key gives 0.0. A value such as "12.5" or "" makes parseInt
                // throw, which leads to the catch below.
                crackleAdView.sfp(Integer.parseInt(serverParams.getPercent()) / 100.0);
            } catch (Throwable t) {
                // A percent that cannot be parsed is replaced by 0.0 and reported, and loading
                // still goes ahead.
                crackleAdView.sfp(0.0);
                MediationManager.INSTANCE.reportSspException(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.4.0");
            }
            // The country comes from the custom parameters and is stored before loadAd, with an
            // empty string when the key is absent.
            MediationManager.INSTANCE.setCountryCode(activity.getBaseContext(), serverParams.getCountry());
            // The placement id from MAX becomes the Crackle ad unit, so it must be set before
            // loadAd.
            crackleAdView.setAdUnit(parameters.getThirdPartyAdPlacementId());
            crackleAdView.loadAd();
        } catch (Throwable throwable) {
            MediationManager.INSTANCE.reportSspException(Arrays.toString(throwable.getStackTrace()), "adapter=s1&av=1.2.4.0");
        }
    }

    /**
     * Follows the same sequence as loadAdViewAd, but it builds a full-screen ad object that
     * showInterstitialAd shows later.
     */
    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener) {
        try {
            MediationManager.INSTANCE.setPendingSspName("1");
            updateUserAndMediationInfo(parameters);
            // The Activity's base context is passed to the ad, unlike initialize, which uses the
            // application context.
            Context context = activity.getBaseContext();
            crackleInterstitialAd = new CrackleInterstitialAd(context, parameters.getThirdPartyAdPlacementId());
            crackleInterstitialAd.setListener(new CrackleAdListener() {
                @Override
                public void onAdClicked() {
                    listener.onInterstitialAdClicked();
                }

                @Override
                public void onAdDismissed() {
                    listener.onInterstitialAdHidden();
                }

                @Override
                public void onAdDisplayed() {
                    listener.onInterstitialAdDisplayed();
                }

                @Override
                public void onAdFailedToLoad(AdsError adError) {
                    // As with the other formats, every load error is reported to MAX as NO_FILL.
                    listener.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL);
                }

                @Override
                public void onAdFailedToShow(AdsError adError) {
                    // Every show error is reported as AD_DISPLAY_FAILED.
                    listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
                }

                @Override
                public void onAdLoaded(double floor) {
                    listener.onInterstitialAdLoaded();
                }
            });
            ServerParams serverParams = getServerParams(parameters.getCustomParameters());
            try {
                crackleInterstitialAd.sfp(Integer.parseInt(serverParams.getPercent()) / 100.0);
            } catch (Throwable t) {
                crackleInterstitialAd.sfp(0.0);
                MediationManager.INSTANCE.reportSspException(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.4.0");
            }
            MediationManager.INSTANCE.setCountryCode(activity.getBaseContext(), serverParams.getCountry());
            crackleInterstitialAd.loadAd();
        } catch (Throwable throwable) {
            MediationManager.INSTANCE.reportSspException(Arrays.toString(throwable.getStackTrace()), "adapter=s1&av=1.2.4.0");
        }
    }

    /**
     * Same as loadInterstitialAd, plus a reward callback that MAX needs in order to grant the
     * user's reward.
     */
    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener) {
        try {
            MediationManager.INSTANCE.setPendingSspName("1");
            updateUserAndMediationInfo(parameters);
            Context context = activity.getBaseContext();
            crackleRewardedAd = new CrackleRewardedAd(context, parameters.getThirdPartyAdPlacementId());
            crackleRewardedAd.setListener(new CrackleAdListener() {
                @Override
                public void onAdClicked() {
                    listener.onRewardedAdClicked();
                }

                @Override
                public void onAdDismissed() {
                    listener.onRewardedAdHidden();
                }

                @Override
                public void onAdDisplayed() {
                    listener.onRewardedAdDisplayed();
                }

                @Override
                public void onAdFailedToLoad(AdsError adError) {
                    listener.onRewardedAdLoadFailed(MaxAdapterError.NO_FILL);
                }

                @Override
                public void onAdFailedToShow(AdsError adError) {
                    listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
                }

                @Override
                public void onAdLoaded(double floor) {
                    listener.onRewardedAdLoaded();
                }
            });
            // The reward amount and type from Crackle are wrapped in a MaxReward through
            // MaxRewardImpl.create and passed to onUserRewarded.
            crackleRewardedAd.setRewardedListener(reward -> listener.onUserRewarded(MaxRewardImpl.create(reward.getAmount(), reward.getType())));
            ServerParams serverParams = getServerParams(parameters.getCustomParameters());
            try {
                crackleRewardedAd.sfp(Integer.parseInt(serverParams.getPercent()) / 100.0);
            } catch (Throwable t) {
                crackleRewardedAd.sfp(0.0);
                MediationManager.INSTANCE.reportSspException(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.4.0");
            }
            MediationManager.INSTANCE.setCountryCode(activity.getBaseContext(), serverParams.getCountry());
            crackleRewardedAd.loadAd();
        } catch (Throwable throwable) {
            MediationManager.INSTANCE.reportSspException(Arrays.toString(throwable.getStackTrace()), "adapter=s1&av=1.2.4.0");
        }
    }

    /**
     * MAX may pass a null Activity for app-open ads. That case fails with MISSING_ACTIVITY before
     * any shared state is touched.
     */
    @Override
    public void loadAppOpenAd(@NonNull MaxAdapterResponseParameters parameters, @Nullable Activity activity, @NonNull MaxAppOpenAdapterListener listener) {
        try {
            if (activity == null) {
                listener.onAppOpenAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY);
                return;
            }
            MediationManager.INSTANCE.setPendingSspName("1");
            updateUserAndMediationInfo(parameters);
            Context context = activity.getBaseContext();
            crackleAppOpenAd = new CrackleAppOpenAd(context, parameters.getThirdPartyAdPlacementId());
            crackleAppOpenAd.setListener(new CrackleAdListener() {
                @Override
                public void onAdClicked() {
                    listener.onAppOpenAdClicked();
                }

                @Override
                public void onAdDismissed() {
                    listener.onAppOpenAdHidden();
                }

                @Override
                public void onAdDisplayed() {
                    listener.onAppOpenAdDisplayed();
                }

                @Override
                public void onAdFailedToLoad(AdsError adError) {
                    listener.onAppOpenAdLoadFailed(MaxAdapterError.NO_FILL);
                }

                @Override
                public void onAdFailedToShow(AdsError adError) {
                    listener.onAppOpenAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
                }

                @Override
                public void onAdLoaded(double floor) {
                    listener.onAppOpenAdLoaded();
                }
            });
            ServerParams serverParams = getServerParams(parameters.getCustomParameters());
            try {
                crackleAppOpenAd.sfp(Integer.parseInt(serverParams.getPercent()) / 100.0);
            } catch (Throwable t) {
                crackleAppOpenAd.sfp(0.0);
                MediationManager.INSTANCE.reportSspException(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.4.0");
            }
            MediationManager.INSTANCE.setCountryCode(activity.getBaseContext(), serverParams.getCountry());
            crackleAppOpenAd.loadAd();
        } catch (Throwable throwable) {
            MediationManager.INSTANCE.reportSspException(Arrays.toString(throwable.getStackTrace()), "adapter=s1&av=1.2.4.0");
        }
    }

    /**
     * The load result reaches MAX through the forNativeAd callback, which converts the Crackle ad
     * into a MaxNativeAd.
     */
    @Override
    public void loadNativeAd(MaxAdapterResponseParameters parameters, Activity activity, MaxNativeAdAdapterListener listener) {
        try {
            MediationManager.INSTANCE.setPendingSspName("1");
            updateUserAndMediationInfo(parameters);
            Context context = activity.getBaseContext();
            crackleAdLoader = new CrackleAdLoader.Builder(context, parameters.getThirdPartyAdPlacementId())
                    .forNativeAd(nativeAd -> {
                        // The cast assumes the loader only delivers CrackleNativeAd objects. A
                        // ClassCastException here is raised inside the loader's callback, not
                        // inside this method's try block. The null second argument means no extra
                        // info is passed.
                        listener.onNativeAdLoaded(convertToMaxAd(context, (CrackleNativeAd) nativeAd), null);
                        // The callback type expects a return value, so null is returned.
                        return null;
                    }).withCrackleListener(new CrackleAdViewAdListener() {
                        @Override
                        public void onAdClicked() {
                            listener.onNativeAdClicked();
                        }

                        @Override
                        public void onAdFailedToLoad(AdsError adError) {
                            listener.onNativeAdLoadFailed(MaxAdapterError.NO_FILL);
                        }

                        // Left empty because success is already reported to MAX from the
                        // forNativeAd callback.
                        @Override
                        public void onAdLoaded(double floor) {
                        }
                    }).build();
            ServerParams serverParams = getServerParams(parameters.getCustomParameters());
            try {
                crackleAdLoader.sfp(Integer.parseInt(serverParams.getPercent()) / 100.0);
            } catch (Throwable t) {
                crackleAdLoader.sfp(0.0);
                MediationManager.INSTANCE.reportSspException(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.4.0");
            }
            MediationManager.INSTANCE.setCountryCode(activity.getBaseContext(), serverParams.getCountry());
            crackleAdLoader.loadAd();
        } catch (Throwable throwable) {
            MediationManager.INSTANCE.reportSspException(Arrays.toString(throwable.getStackTrace()), "adapter=s1&av=1.2.4.0");
        }
    }

    /**
     * If no interstitial has been loaded, the field is null and the isReady call throws. That
     * exception is only reported, and no display failure reaches the listener.
     */
    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener) {
        try {
            if (crackleInterstitialAd.isReady()) {
                crackleInterstitialAd.showAd(activity);
            } else {
                // A loaded but not yet ready ad is reported as a display failure instead of being
                // shown.
                listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
            }
        } catch (Throwable throwable) {
            MediationManager.INSTANCE.reportSspException(Arrays.toString(throwable.getStackTrace()), "adapter=s1&av=1.2.4.0");
        }
    }

    /**
     * Same pattern as showInterstitialAd, using the rewarded ad kept by loadRewardedAd.
     */
    @Override
    public void showRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener) {
        try {
            if (crackleRewardedAd.isReady()) {
                crackleRewardedAd.showAd(activity);
            } else {
                listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
            }
        } catch (Throwable throwable) {
            MediationManager.INSTANCE.reportSspException(Arrays.toString(throwable.getStackTrace()), "adapter=s1&av=1.2.4.0");
        }
    }

    /**
     * The Activity check comes first so a null Activity is never passed to showAd.
     */
    @Override
    public void showAppOpenAd(@NonNull MaxAdapterResponseParameters parameters, @Nullable Activity activity, @NonNull MaxAppOpenAdapterListener listener) {
        try {
            if (activity == null) {
                listener.onAppOpenAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY);
                return;
            }

            if (crackleAppOpenAd.isReady()) {
                crackleAppOpenAd.showAd(activity);
            } else {
                listener.onAppOpenAdDisplayFailed(MaxAdapterError.AD_DISPLAY_FAILED);
            }
        } catch (Throwable throwable) {
            MediationManager.INSTANCE.reportSspException(Arrays.toString(throwable.getStackTrace()), "adapter=s1&av=1.2.4.0");
        }
    }

    /**
     * Full-screen ads are released with releaseInstance, while the view and loader use destroy.
     * Clearing each field afterwards means a second call skips objects it has already freed.
     */
    @Override
    public void onDestroy() {
        try {
            if (crackleAdView != null) {
                crackleAdView.destroy();
                crackleAdView = null;
            }
            if (crackleInterstitialAd != null) {
                crackleInterstitialAd.releaseInstance();
                crackleInterstitialAd = null;
            }
            if (crackleRewardedAd != null) {
                crackleRewardedAd.releaseInstance();
                crackleRewardedAd = null;
            }
            if (crackleAppOpenAd != null) {
                crackleAppOpenAd.releaseInstance();
                crackleAppOpenAd = null;
            }
            if (crackleAdLoader != null) {
                crackleAdLoader.destroy();
                crackleAdLoader = null;
            }
        } catch (Throwable throwable) {
            MediationManager.INSTANCE.reportSspException(Arrays.toString(throwable.getStackTrace()), "adapter=s1&av=1.2.4.0");
        }
    }

    /**
     * Convert a native ad of the core SDK to a MAX native ad
     *
     * @param ad Ad data from the core SDK
     * @return contains ad assets the MAX SDK will render into its native ad view
     */
    private MaxNativeAd convertToMaxAd(Context context, CrackleNativeAd ad) {
        // A local class, so it can use the ad and context parameters directly when MAX later
        // prepares the view for interaction.
        class ConvertedNativeAd extends MaxNativeAd {
            ConvertedNativeAd(MaxNativeAd.Builder builder) {
                super(builder);
            }

            @Override
            public boolean prepareForInteraction(List<View> clickableViews, ViewGroup container) {
                // The base class setup runs first, then the Crackle-specific handling that depends
                // on ad.getName().
                super.prepareForInteraction(clickableViews, container);
                try {
                    // For this name nothing is wrapped or registered beyond the base class setup.
                    if (ad.getName().equals("1")) {
                        return true;
                    } else if (ad.getName().equals("3") || ad.getName().equals("14")) {
                        if (container instanceof MaxNativeAdView) {
                            MaxNativeAdView nativeAdView = (MaxNativeAdView) container;
                            View originalView = nativeAdView.getMainView();
                            // The original view is removed before it is passed to the wrapper,
                            // which is then added back to the container in its place.
                            nativeAdView.removeView(originalView);

                            List<View> views = new ArrayList<>();
                            views.add(nativeAdView.getIconImageView());
                            views.add(nativeAdView.getTitleTextView());
                            views.add(nativeAdView.getAdvertiserTextView());
                            views.add(nativeAdView.getBodyTextView());
                            views.add(nativeAdView.getCallToActionButton());
                            CrackleMaxNativeAdView maxNativeAdView = new CrackleMaxNativeAdView(context, ad, originalView, container, getMediaView(), views);
                            nativeAdView.addView(maxNativeAdView);
                        } else {
                            // For a container that is not a MaxNativeAdView, the wrapper is built
                            // around the container and MAX's clickable views, and it is not added
                            // as a child.
                            CrackleMaxNativeAdView maxNativeAdView = new CrackleMaxNativeAdView(context, ad, null, container, getMediaView(), clickableViews);
                        }
                    } else {
                        // For any other name, the media view is added to MAX's clickable list
                        // before the wrapper is built with that list.
                        clickableViews.add(getMediaView());
                        new CrackleMaxNativeAdView(context, ad, null, container, getMediaView(), clickableViews);
                    }
                } catch (Throwable t) {
                    MediationManager.INSTANCE.reportSspException(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.4.0");
                }
                // True is returned even when the Crackle setup above threw and was only reported.
                return true;
            }
        }
        try {
            MaxNativeAd.MaxNativeAdImage icon, image;
            // A ready-made drawable is preferred over the URI for the icon.
            if (ad.getIconDrawable() != null) {
                icon = new MaxNativeAd.MaxNativeAdImage(ad.getIconDrawable());
            } else {
                // For this name the icon is downloaded on a background thread. If it fails, times
                // out or cannot be decoded, the icon is null and the ad is still built without
                // one.
                if (ad.getName().equals("5")) {
                    try {
                        Future<?> drawableFuture = createDrawableFuture(String.valueOf(ad.getIconUri()), context.getResources());
                        // The calling thread waits at most 2 seconds. A TimeoutException goes to
                        // the catch below, and the download task is not cancelled here.
                        Drawable drawable = (Drawable) drawableFuture.get(2, TimeUnit.SECONDS);
                        if (drawable != null) {
                            icon = new MaxNativeAd.MaxNativeAdImage(drawable);
                        } else {
                            icon = null;
                        }
                    } catch (Throwable t) {
                        MediationManager.INSTANCE.reportSspException(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.4.0");
                        icon = null;
                    }
                } else {
                    // For every other name, the URI is handed to MAX as it is.
                    icon = new MaxNativeAd.MaxNativeAdImage(ad.getIconUri());
                }
            }
            // The main image follows the same rule as the icon: a drawable if there is one,
            // otherwise the URI. There is no download branch.
            if (ad.getMainImageDrawable() != null) {
                image = new MaxNativeAd.MaxNativeAdImage(ad.getMainImageDrawable());
            } else {
                image = new MaxNativeAd.MaxNativeAdImage(ad.getMainImageUri());
            }
            // When the advertiser is null, the store text is used in its place.
            MaxNativeAd.Builder builder = new MaxNativeAd.Builder()
                    .setAdFormat(MaxAdFormat.NATIVE)
                    .setTitle(ad.getHeadline())
                    .setAdvertiser(ad.getAdvertiser() != null ? ad.getAdvertiser() : ad.getStore())
                    .setBody(ad.getBody())
                    .setCallToAction(ad.getCallToAction())
                    .setIcon(icon)
                    .setMediaView(ad.getMedia())
                    .setOptionsView(ad.getOptionsView())
                    .setMainImage(image)
                    .setStarRating(ad.getStarRating());

            return new ConvertedNativeAd(builder);
        } catch (Throwable t) {
            MediationManager.INSTANCE.reportSspException(Arrays.toString(t.getStackTrace()), "adapter=s1&av=1.2.4.0");
            // If conversion fails, MAX still receives an ad, but one built from an empty builder
            // with no assets.
            return new ConvertedNativeAd(new MaxNativeAd.Builder());
        }
    }

    /**
     * Bundle.getString with a default returns the default when the key is missing. A missing
     * country gives "", and a missing percent gives "0".
     */
    private ServerParams getServerParams(@NonNull Bundle remoteParams) {
        return new ServerParams(
                remoteParams.getString("country", ""),
                remoteParams.getString("fp", "0")
        );
    }

    /**
     * Called at the start of every load and of initialize, so the singletons reflect the latest
     * parameters before each SDK request.
     */
    private void updateUserAndMediationInfo(MaxAdapterParameters parameters) {
        // The per-network tag setters each catch their own errors, so a network SDK that is absent
        // at runtime only skips its own tag.
        setIsMediationData();
        setMintegralMediationData();
        setDtMediationData();
        setUnityMediationData();
        setGmaMediationData();
        setVungleMediationData();
        try {
            // Each setting has its own try block, so an error reading one value does not stop the
            // others. A null value means MAX has no value, and the Crackle setting is left
            // unchanged.
            Boolean doNotSell = parameters.isDoNotSell();
            if (doNotSell != null) {
                CrackleSettings.INSTANCE.setDoNotTrackStatus(doNotSell);
            }
        } catch (Throwable ignored) {
        }
        try {
            Boolean hasUserConsent = parameters.hasUserConsent();
            if (hasUserConsent != null) {
                CrackleSettings.INSTANCE.setGdprConsent(hasUserConsent);
            }
        } catch (Throwable ignored) {
        }
        try {
            String consentString = parameters.getConsentString();
            if (consentString != null) {
                CrackleSettings.INSTANCE.setGdprConsentString(consentString);
            }
        } catch (Throwable ignored) {
        }
        try {
            // The mute flag is copied only when the server parameters contain is_muted. Otherwise
            // the previous CrackleSettings value stays.
            Bundle serverParameters = parameters.getServerParameters();
            if (serverParameters.containsKey("is_muted")) {
                CrackleSettings.INSTANCE.setMuteVideo(serverParameters.getBoolean("is_muted"));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stores the same fixed config string under two keys, using the Max revenue binder.
     */
    private void setMintegralMediationData() {
        try {
            MediationManager.INSTANCE.setMediationData("5_ra", new AdConfig(AdRevenueBinder.Max, "Y+H6DFttYrPQYcI9+F2F+F5/Hv=="));
            MediationManager.INSTANCE.setMediationData("12_ra", new AdConfig(AdRevenueBinder.Max, "Y+H6DFttYrPQYcI9+F2F+F5/Hv=="));
        } catch (Throwable ignored) {
        }
    }

    /**
     * The tag is "MAX~~~" followed by the AppLovin SDK version string.
     */
    private void setDtMediationData() {
        try {
            MediationManager.INSTANCE.setMediationData("6_ra", new AdConfig(AdRevenueBinder.Max, "MAX~~~" + AppLovinSdk.VERSION));
        } catch (Throwable ignored) {
        }
    }

    /**
     * The same mediationTag() value is stored under three keys.
     */
    private void setGmaMediationData() {
        try {
            MediationManager.INSTANCE.setMediationData("3_ra", new AdConfig(AdRevenueBinder.Max, mediationTag()));
            MediationManager.INSTANCE.setMediationData("14_ra", new AdConfig(AdRevenueBinder.Max, mediationTag()));
            MediationManager.INSTANCE.setMediationData("16_ra", new AdConfig(AdRevenueBinder.Max, mediationTag()));
        } catch (Throwable ignored) {
        }
    }

    // The mediation tag handed to the Google SSPs: the mediating SDK and its version, in the
    // format of the DT tag
    private String mediationTag() {
        return "MAX~~~" + AppLovinSdk.VERSION;
    }

    // Loads the image at the URL on a background thread into a drawable (null when it can't)
    private Future<Drawable> createDrawableFuture(String url, Resources resources) {
        // Each call creates a new single-thread executor that is used for one task only.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Drawable> future = executor.submit(() -> {
            try (InputStream stream = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
            }
        });
        // shutdown lets the submitted task finish and then ends the thread. Without it, the
        // executor's thread would stay alive after the task.
        executor.shutdown();
        return future;
    }

    /**
     * Reads the LevelPlay SDK version through reflection and stores a packed version tag. If the
     * class or method is missing, or the result is not a String, nothing is stored.
     */
    private void setIsMediationData() {
        try {
            // invoke(null) works only because getSdkVersion is static, so no instance is needed.
            Object sdkVersion = LevelPlay.class.getMethod("getSdkVersion").invoke(null);
            if (sdkVersion instanceof String) {
                String sdkVersionTag = "MAX" + getVersionCode((String) sdkVersion + ".0") + "SDK" + AppLovinSdk.VERSION_CODE;
                MediationManager.INSTANCE.setMediationData("2_ra", new AdConfig(AdRevenueBinder.Max, sdkVersionTag));
                MediationManager.INSTANCE.setMediationData("9_ra", new AdConfig(AdRevenueBinder.Max, sdkVersionTag));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the version from a declared static field of UnityAds, not from a public method. Any
     * reflection error skips the tag.
     */
    private void setUnityMediationData() {
        try {
            Field field = UnityAds.class.getDeclaredField("version");
            // setAccessible is needed because the field may not be public. getDeclaredField finds
            // only fields declared on UnityAds itself.
            field.setAccessible(true);
            String sdkVersion = (String) field.get(null);
            // Format: "MAX~~~", the AppLovin version, "~~~", then the Unity version with ".0"
            // appended.
            MediationManager.INSTANCE.setMediationData("4_ra", new AdConfig(AdRevenueBinder.Max, "MAX~~~" + AppLovinSdk.VERSION + "~~~" + sdkVersion + ".0"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same reflection pattern as setIsMediationData, but the stored value is the version with ".0"
     * appended rather than a packed number.
     */
    private void setVungleMediationData() {
        try {
            Object sdkVersion = VungleAds.class.getMethod("getSdkVersion").invoke(null);
            if (sdkVersion instanceof String) {
                String version = (String) sdkVersion;
                // An empty version string stores nothing.
                if (!version.isEmpty())
                    MediationManager.INSTANCE.setMediationData("11_ra", new AdConfig(AdRevenueBinder.Max, version + ".0"));
            }
        } catch (Throwable ignored) {
        }
    }

    // Packs the dotted version parts into one number, two decimal digits per part
    private long getVersionCode(String s) {
        try {
            // Characters other than digits and dots are removed first, so "8.4.0-beta3" becomes
            // "8.4.03" and its last part is 03.
            String[] temp = s.replaceAll("[^0-9.]", "").split("\\.");
            long versionCode = 0;
            for (String t : temp) {
                versionCode *= 100;
                long temp2;
                // From the second part on, a part longer than two digits is cut to its first two
                // digits, so "7.123" packs to 712. The first part is never cut, because the
                // running value is still 0 when it is read.
                if (versionCode != 0 && t.length() > 2) {
                    temp2 = Integer.parseInt(t.substring(0, 2));
                } else if (t.isEmpty()) {
                    temp2 = 0;
                } else {
                    temp2 = Integer.parseInt(t);
                }
                versionCode += temp2;
            }
            return versionCode;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * An immutable holder for the two custom parameters read by getServerParams. Percent is kept
     * as text and parsed only where it is applied.
     */
    public static class ServerParams {

        public final String country;
        public final String percent;

        public ServerParams(String country, String percent) {
            this.country = country;
            this.percent = percent;
        }

        public String getCountry() {
            return country;
        }

        public String getPercent() {
            return percent;
        }
    }
}
