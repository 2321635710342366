/* Stand-in for the IAB Open Measurement SDK (OMID, partner build "crackletech"): called members only; measurement is not performed. */
package com.iab.omid.library.crackletech.adsession.media;

import com.iab.omid.library.crackletech.adsession.AdSession;

public final class MediaEvents {
    private MediaEvents() {}
    public static MediaEvents createMediaEvents(AdSession adSession) { return new MediaEvents(); }
    public void start(float duration, float mediaPlayerVolume) {}
    public void firstQuartile() {}
    public void midpoint() {}
    public void thirdQuartile() {}
    public void complete() {}
    public void pause() {}
    public void resume() {}
    public void skipped() {}
    public void volumeChange(float mediaPlayerVolume) {}
    public void adUserInteraction(InteractionType interactionType) {}
}
