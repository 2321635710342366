/* Stand-in for the IAB Open Measurement SDK (OMID, partner build "crackletech"): called members only; measurement is not performed. */
package com.iab.omid.library.crackletech.adsession;

public class AdSession {
    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) { return new AdSession(); }
    public void registerAdView(android.view.View adView) {}
    public void start() {}
    public void finish() {}
}
