// Stand-in for com.unity3d.ads.UnityAds: only the SDK version field that the MAX adapter reads by
// reflection.
package com.unity3d.ads;

public final class UnityAds {
    private static String version = "4.12.2";

    private UnityAds() {}
}
