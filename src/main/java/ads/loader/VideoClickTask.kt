/*
 * Sends a CLICK user interaction through the video's media events. A null events object is a
 * no-op, and errors are discarded inside runCatching.
 */
package ads.loader

import com.iab.omid.library.crackletech.adsession.media.InteractionType
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

class VideoClickTask(private val video: CrackleRtbMrecVideo) {
    fun run() {
        runCatching {
            video.mediaEvents?.adUserInteraction(
                InteractionType.CLICK,
            )
        }
    }
}
