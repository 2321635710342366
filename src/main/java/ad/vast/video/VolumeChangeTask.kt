/*
 * Reports a volume change to 1.0 to the video's media-events tracker, if one exists, ignoring any
 * error.
 */
package ad.vast.video

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class VolumeChangeTask(
    private val video: ShowFullScreenVideo,
) {
    suspend fun run() {
        try {
            video.mediaEvents?.volumeChange(1.0f)
        } catch (e: Throwable) {
            // Errors are ignored.
        }
    }
}
