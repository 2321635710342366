/*
 * Records an impression on the video's ad events tracker, when present, and discards any error
 * that is thrown.
 */
package ad.vast.video

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

class ImpressionEvent(private val video: ShowFullScreenVideo) {
    fun run(): Unit = try {
        video.adEvents?.impressionOccurred()
        Unit
    } catch (ignored: Throwable) {
    }
}
