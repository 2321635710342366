/*
 * Reports playback completion to the video's media events tracker, when present, and ignores any
 * error.
 */
package ad.vast.video

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class CompleteEvent(private val video: ShowFullScreenVideo) {
    fun run(): Unit = try {
        video.mediaEvents?.complete()
        Unit
    } catch (ignored: Throwable) {
    }
}
