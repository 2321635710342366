package ads.loader

import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo

/** Tells the video's listener that the ad became viewable (run by the page's PollTimer). */
internal class PollTimerListener(private val mrecVideo: CrackleRtbMrecVideo) : Runnable {
    override fun run() {
        mrecVideo.listener?.onAdViewabilityGenerated()
    }
}
