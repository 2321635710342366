/*
 * Signals a skip through the video's media events, ignoring a null object and any exception.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

class VideoSkipTask(private val video: CrackleRtbMrecVideo) {
    fun run() {
        runCatching { video.mediaEvents?.skipped() }
    }
}
