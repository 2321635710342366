/*
 * Reports a user click to the video's OMID media events, if present, and ignores any error it
 * throws.
 */
package ads.loader

import com.iab.omid.library.crackletech.adsession.media.InteractionType
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

internal fun CrackleRtbMrecVideo.clickEvent() {
    try {
        mediaEvents?.adUserInteraction(InteractionType.CLICK)
    } catch (_: Throwable) {
    }
}
