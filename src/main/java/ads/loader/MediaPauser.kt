package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

/**
 * Pauses the video's Open Measurement media events; errors are ignored.
 *
 * Usage: `MediaPauser(video).pause()`
 */
class MediaPauser(
    private val video: CrackleRtbMrecVideo,
) {
    suspend fun pause() {
        try {
            // Does nothing when mediaEvents is null. Any error from pause() is swallowed.
            video.mediaEvents?.pause()
        } catch (_: Throwable) {
        }
    }
}
