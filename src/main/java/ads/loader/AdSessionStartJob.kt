/*
 * Starts an Open Measurement session on the video's web view and reports its non-skippable media
 * as loaded. Nothing happens unless the library is active and a partner is set. Any exception is
 * swallowed.
 */
package ads.loader

import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import com.iab.omid.library.crackletech.adsession.media.Position
import com.iab.omid.library.crackletech.adsession.media.VastProperties
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

internal class AdSessionStartJob(private val video: CrackleRtbMrecVideo) {
    suspend fun run() {
        runCatching {
            if (!Omid.isActive()) return@runCatching
            video.partner ?: return@runCatching
            // An earlier session on this video is finished and cleared before its replacement is
            // created, so the old one is not left running.
            video.adSession?.let { it.finish(); video.adSession = null }
            video.adSession = AdSession.createAdSession(video.adSessionConfig, video.adSessionContext)
            video.adSession?.registerAdView(video.webView)
            video.adEvents = AdEvents.createAdEvents(video.adSession)
            video.mediaEvents = MediaEvents.createMediaEvents(video.adSession)
            video.adSession?.start()
            val vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(
                false,
                Position.STANDALONE,
            )
            video.adEvents?.loaded(vastProperties)
        }
    }
}
