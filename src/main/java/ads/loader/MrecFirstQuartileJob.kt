/*
 * Sends the first-quartile media event for an MREC video, ignoring any failure.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

internal class MrecFirstQuartileJob(private val video: CrackleRtbMrecVideo) {
    fun run() {
        try {
            video.mediaEvents?.firstQuartile()
        } catch (e: Throwable) {
        }
    }
}
