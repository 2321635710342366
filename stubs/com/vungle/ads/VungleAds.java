// Stand-in for com.vungle.ads.VungleAds: only the SDK version that the MAX adapter reads by
// reflection.
package com.vungle.ads;

public final class VungleAds {
    private VungleAds() {}

    public static String getSdkVersion() { return "7.4.1"; }
}
