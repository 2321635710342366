/*
 * Finishes the video's measurement session if one exists and clears it, ignoring any error.
 */
package ad.vast.video

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class FinishAdSessionTask(
    private val video: ShowFullScreenVideo,
) {
    suspend fun run() {
        try {
            video.adSession?.finish()
            video.adSession = null
        } catch (e: Throwable) {
            // Errors are ignored.
        }
    }
}
