/*
 * Signals an impression through the video's ad events. A null object does nothing, and errors are
 * swallowed.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

class VideoImpressionTask(private val video: CrackleRtbMrecVideo) {
    fun run() {
        runCatching { video.adEvents?.impressionOccurred() }
    }
}
