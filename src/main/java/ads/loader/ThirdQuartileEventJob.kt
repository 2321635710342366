/*
 * Signals the third playback quartile to the video's media events and ignores any failure.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

internal fun CrackleRtbMrecVideo.thirdQuartileEvent() {
    try {
        mediaEvents?.thirdQuartile()
    } catch (_: Throwable) {
    }
}
