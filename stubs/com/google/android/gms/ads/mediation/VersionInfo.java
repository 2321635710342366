// Stand-in for com.google.android.gms.ads.mediation.VersionInfo.
package com.google.android.gms.ads.mediation;

public class VersionInfo extends com.google.android.gms.ads.VersionInfo {
    public VersionInfo(int major, int minor, int micro) { super(major, minor, micro); }
}
