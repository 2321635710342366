/*
 * Sends the resume event to the video's measurement session and ignores any exception.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

internal class MediaResumeJob(private val video: CrackleRtbMrecVideo) {
    suspend fun run() {
        runCatching { video.mediaEvents?.resume() }
    }
}
