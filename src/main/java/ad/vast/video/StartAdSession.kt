/*
 * Opens a new Open Measurement ad session for the full-screen video and schedules a viewability
 * callback. When OMID is active and a partner is set, the code creates the session and registers
 * the web view. It builds ad and media event trackers from the session and stores them on the
 * video, then starts the session and reports loaded. The event classes in this package call those
 * stored trackers and skip the call while they are null.
 */
package ad.vast.video

import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import com.iab.omid.library.crackletech.adsession.media.Position
import com.iab.omid.library.crackletech.adsession.media.VastProperties

import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo


class StartAdSession(private val video: ShowFullScreenVideo) {
    fun run(): Unit = try {
        if (Omid.isActive() && video.partner != null) {
            // Any earlier session is finished first, so only one session tracks the view.
            if (video.adSession != null) {
                video.adSession?.finish()
                video.adSession = null
            }
            video.adSession =
                AdSession.createAdSession(video.adSessionConfiguration, video.adSessionContext)
            video.adSession?.registerAdView(video.webView)
            video.adEvents = AdEvents.createAdEvents(video.adSession)
            video.mediaEvents = MediaEvents.createMediaEvents(video.adSession)
            video.adSession?.start()
            // The ad is described as skippable media with offsetTime as the skip offset, autoplay
            // false and a standalone position.
            video.adEvents?.loaded(
                VastProperties.createVastPropertiesForSkippableMedia(
                    video.offsetTime.toFloat(),
                    false,
                    Position.STANDALONE
                )
            )
        }
        // If webView is null, the assertion throws into the catch below, and no tracker starts.
        // Two seconds on screen count as viewable.
        video.webView!!.postDelayed({ ShowFullScreenVideo.adCallback?.onAdViewabilityGenerated() }, 2000L)
        Unit
    } catch (ignored: Throwable) {
    }
}
