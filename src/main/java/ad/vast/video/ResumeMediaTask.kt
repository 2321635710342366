/*
 * Tells the video's media-events tracker that playback resumed, if one exists, ignoring errors.
 */
package ad.vast.video

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class ResumeMediaTask(
    private val video: ShowFullScreenVideo,
) {
    suspend fun run() {
        try {
            video.mediaEvents?.resume()
        } catch (e: Throwable) {
            // Errors are ignored.
        }
    }
}
