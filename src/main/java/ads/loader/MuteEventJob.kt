package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

/**
 * Reports volume 0 to the video's media events and ignores any failure.
 */
internal fun CrackleRtbMrecVideo.muteEvent() {
    try {
        mediaEvents?.volumeChange(0F)
    } catch (_: Throwable) {
    }
}
