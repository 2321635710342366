// Stand-in for com.applovin.mediation.ads.MaxAppOpenAd (see MaxFullscreenStandIn): showAd shows
// over the resumed activity, which the SDK tracks.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.StandInMaxNetwork;

public class MaxAppOpenAd extends MaxFullscreenStandIn {
    public MaxAppOpenAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.APP_OPEN);
    }

    public void showAd() {
        showAd(null, StandInMaxNetwork.activity);
    }
}
