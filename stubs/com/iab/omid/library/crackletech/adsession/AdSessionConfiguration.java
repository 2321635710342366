/* Stand-in for the IAB Open Measurement SDK (OMID, partner build "crackletech"): called members only; measurement is not performed. */
package com.iab.omid.library.crackletech.adsession;

public final class AdSessionConfiguration {
    private AdSessionConfiguration() {}
    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) { return new AdSessionConfiguration(); }
}
