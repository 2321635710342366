/*
 * Reports reaching the third quartile to the video's media-events tracker, if one exists, ignoring
 * any error.
 */
package ad.vast.video

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class ThirdQuartileTask(
    private val video: ShowFullScreenVideo,
) {
    suspend fun run() {
        try {
            video.mediaEvents?.thirdQuartile()
        } catch (e: Throwable) {
            // Errors are ignored.
        }
    }
}
