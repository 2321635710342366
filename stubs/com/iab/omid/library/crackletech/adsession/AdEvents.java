/* Stand-in for the IAB Open Measurement SDK (OMID, partner build "crackletech"): called members only; measurement is not performed. */
package com.iab.omid.library.crackletech.adsession;

import com.iab.omid.library.crackletech.adsession.media.VastProperties;

public final class AdEvents {
    private AdEvents() {}
    public static AdEvents createAdEvents(AdSession adSession) { return new AdEvents(); }
    public void impressionOccurred() {}
    public void loaded(VastProperties vastProperties) {}
}
