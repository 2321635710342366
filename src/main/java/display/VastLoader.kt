package display

import android.content.Context
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener
import tech.jalvalor.s13.NetworkLoadCallback

/**
 * Mode "4" banner of the in-house adapter ZZS13: the VAST adm played by the RTB SDK's MREC video
 * view, which ZZS13.destroyBannerAd releases. Once the VAST parses, the view is shown and handed
 * to the callback; a VAST that does not parse fails the load.
 */
class VastLoader(private val context: Context) {
    fun load(adm: String, callback: NetworkLoadCallback, redirectLink: String, jsTracker: String) {
        val video = CrackleRtbMrecVideo(context)
        video.setRedirectLink(redirectLink)
        video.setJsTracker(jsTracker)
        video.setListener(object : CrackleRtbMrecListener {
            override fun onAdLoadSucceeded() {
                TaskExecutor.runOnMainThread {
                    video.show()
                    callback.onAdLoaded(video)
                }
            }
            override fun onAdLoadFailed() = callback.onAdFailed()
            override fun onAdDisplayed() {}
            override fun onAdFailedToDisplay(errMsg: String) {}
            override fun onAdClicked() {}
            override fun onAdImpression() {}
            override fun onAdViewabilityGenerated() {}
            override fun onAdFirstQuartileGenerated() {}
            override fun onAdSecondQuartileGenerated() {}
            override fun onAdThirdQuartileGenerated() {}
            override fun onAdFourthQuartileGenerated() {}
        })
        video.load(adm, true)
    }
}
