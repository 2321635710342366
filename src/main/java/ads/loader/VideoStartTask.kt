/*
 * Calls start on the video's media events with the stored Double converted to Float as the first
 * argument and 0 as the second. Any exception is swallowed.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

class VideoStartTask(
    private val video: CrackleRtbMrecVideo,
    private val volume: Double,
) {
    fun run() {
        runCatching {
            video.mediaEvents?.start(volume.toFloat(), 0f)
        }
    }
}
