/*
 * Tells the video's media-events tracker that playback paused, if one exists, ignoring errors.
 */
package ad.vast.video

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class PauseMediaTask(
    private val video: ShowFullScreenVideo,
) {
    suspend fun run() {
        try {
            video.mediaEvents?.pause()
        } catch (e: Throwable) {
            // Errors are ignored.
        }
    }
}
