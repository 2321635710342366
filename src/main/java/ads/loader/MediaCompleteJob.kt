/*
 * Sends the media-complete event to the video's measurement session and ignores any exception.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

internal class MediaCompleteJob(private val video: CrackleRtbMrecVideo) {
    suspend fun run() {
        runCatching { video.mediaEvents?.complete() }
    }
}
