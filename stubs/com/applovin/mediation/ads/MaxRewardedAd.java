// Stand-in for com.applovin.mediation.ads.MaxRewardedAd: one instance per ad unit id, as in the
// real SDK (see MaxFullscreenStandIn).
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdFormat;
import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxFullscreenStandIn {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }
}
