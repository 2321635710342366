/*
 * Reports full volume (1.0) to the video's media events and ignores any failure.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

internal fun CrackleRtbMrecVideo.fullVolumeEvent() {
    try {
        mediaEvents?.volumeChange(1F)
    } catch (_: Throwable) {
    }
}
