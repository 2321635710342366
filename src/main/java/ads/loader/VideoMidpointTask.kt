/*
 * Signals the midpoint through the video's media events, ignoring a null object and any exception.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

class VideoMidpointTask(private val video: CrackleRtbMrecVideo) {
    fun run() {
        runCatching { video.mediaEvents?.midpoint() }
    }
}
