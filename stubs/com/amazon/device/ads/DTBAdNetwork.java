// Stand-in for Amazon Publisher Services (com.amazon.device.ads.DTBAdNetwork): the mediation a bid
// feeds.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    GOOGLE_AD_MANAGER, ADMOB, MAX, OTHER
}
