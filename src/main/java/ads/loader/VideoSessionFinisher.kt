/*
 * Finishes the ad session, clears it and schedules webview cleanup. All three steps share one
 * runCatching, so a throw in finish skips the clearing and the cleanup.
 */
package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

class VideoSessionFinisher(private val video: CrackleRtbMrecVideo) {
    fun run() {
        runCatching {
            video.adSession?.finish()
            video.adSession = null
            video.scheduleWebViewCleanup()
        }
    }
}
