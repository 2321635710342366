/*
 * Reports the playback midpoint to the video's media events tracker and ignores any error.
 */
package ad.vast.video

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class MidpointEvent(private val video: ShowFullScreenVideo) {
    fun run(): Unit = try {
        video.mediaEvents?.midpoint()
        Unit
    } catch (ignored: Throwable) {
    }
}
