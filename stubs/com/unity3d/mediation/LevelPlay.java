// Stand-in for com.unity3d.mediation.LevelPlay: only the SDK version that the MAX adapter reads by
// reflection.
package com.unity3d.mediation;

public final class LevelPlay {
    private LevelPlay() {}

    public static String getSdkVersion() { return "8.4.0"; }
}
