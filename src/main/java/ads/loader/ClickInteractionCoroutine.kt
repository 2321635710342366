/*
 * Reports a click to the video's media events when they exist and swallows any exception thrown.
 */
package ads.loader

import com.iab.omid.library.crackletech.adsession.media.InteractionType
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

private suspend fun clickInteractionCoroutine(video: CrackleRtbMrecVideo) {
    try {
        video.mediaEvents?.adUserInteraction(InteractionType.CLICK)
    } catch (_: Throwable) {
    }
}
