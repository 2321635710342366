/*
 * Reports media start to the video's media-events tracker, passing the duration in seconds as a
 * float and a volume of 0. Errors are ignored.
 */
package ad.vast.video

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class StartMediaEventsTask(
    private val video: ShowFullScreenVideo,
    private val durationSeconds: Double,
) {
    suspend fun run() {
        try {
            video.mediaEvents?.start(durationSeconds.toFloat(), 0.0f)
        } catch (e: Throwable) {
            // Errors are ignored.
        }
    }
}
