// Stand-in for com.google.android.gms.ads.mediation.Adapter: the base of a mediation adapter or
// custom event that the Google Mobile Ads stand-in creates by class name (see StandInGoogleNetwork).
package com.google.android.gms.ads.mediation;

import android.content.Context;
import java.util.List;

public abstract class Adapter {
    public abstract void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback,
                                    List<MediationConfiguration> mediationConfigurations);

    public abstract VersionInfo getVersionInfo();

    public abstract VersionInfo getSDKVersionInfo();

    /**
     * All four loads are abstract here, so each subclass must implement every one; the real
     * Adapter gives each a default that reports a load failure.
     */
    public abstract void loadBannerAd(MediationBannerAdConfiguration configuration,
                                      MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> callback);

    public abstract void loadInterstitialAd(MediationInterstitialAdConfiguration configuration,
                                            MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> callback);

    public abstract void loadRewardedAd(MediationRewardedAdConfiguration configuration,
                                        MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback);

    public abstract void loadNativeAd(MediationNativeAdConfiguration configuration,
                                      MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> callback);
}
