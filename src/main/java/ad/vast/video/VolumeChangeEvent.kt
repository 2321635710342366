package ad.vast.video

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

/**
 * Reports a volume change to zero on the video's media events tracker and ignores any error.
 */
class VolumeChangeEvent(private val video: ShowFullScreenVideo) {
    fun run(): Unit = try {
        video.mediaEvents?.volumeChange(0.0f)
        Unit
    } catch (ignored: Throwable) {
    }
}
