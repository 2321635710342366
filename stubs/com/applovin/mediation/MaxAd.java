// Stand-in for com.applovin.mediation.MaxAd: the ad a stand-in load answers with.
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

public interface MaxAd {
    MaxAdFormat getFormat();
    AppLovinSdkUtils.Size getSize();
    String getAdUnitId();
    String getNetworkName();
    String getNetworkPlacement();
    String getCreativeId();
    String getPlacement();
    double getRevenue();
    MaxAdWaterfallInfo getWaterfall();
}
