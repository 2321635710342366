// Stand-in for com.applovin.mediation.ads.MaxInterstitialAd (see MaxFullscreenStandIn).
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdFormat;

/**
 * Takes no Activity or Context; the SDK's constructor also takes one.
 */
public class MaxInterstitialAd extends MaxFullscreenStandIn {
    public MaxInterstitialAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL);
    }
}
