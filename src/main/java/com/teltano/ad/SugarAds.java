package com.teltano.ad;

import com.teltano.sugar.RemoteConfig;

/** Remote switches for the game's ads; both are on unless remote config says "false". */
public class SugarAds {
    public static boolean isBannerAdEnabled() {
        return !"false".equals(RemoteConfig.getString("banner_ad_enabled"));
    }

    public static boolean isLoadInterstitialAdEnabled() {
        return !"false".equals(RemoteConfig.getString("load_interstitial_ad_enabled"));
    }
}
