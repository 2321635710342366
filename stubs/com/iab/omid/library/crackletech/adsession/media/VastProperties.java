/* Stand-in for the IAB Open Measurement SDK (OMID, partner build "crackletech"): called members only; measurement is not performed. */
package com.iab.omid.library.crackletech.adsession.media;

public final class VastProperties {
    private VastProperties() {}
    public static VastProperties createVastPropertiesForSkippableMedia(float skipOffset, boolean isAutoPlay, Position position) { return new VastProperties(); }
    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean isAutoPlay, Position position) { return new VastProperties(); }
}
