/*
 * Reports a user click to the video's media events tracker, if one exists, and swallows any error
 * that is thrown.
 */
package ad.vast.video

import com.iab.omid.library.crackletech.adsession.media.InteractionType

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class ClickInteractionEvent(private val video: ShowFullScreenVideo) {
    fun run(): Unit = try {
        video.mediaEvents?.adUserInteraction(InteractionType.CLICK)
        Unit
    } catch (ignored: Throwable) {
    }
}
