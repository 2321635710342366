/*
 * Turns MREC video events into banner-view listener calls and tracking reports for one bid
 * response. Load and display events go to the banner view's listener. A load success is rebuilt as
 * AdData from the bid's price, size, expiry and demand partner. Impressions and clicks also report
 * the bid's trackers and add to shared counters. The banner view's impressed and clicked flags let
 * each of those counters rise only once per view. Viewability and quartile events only report the
 * matching bid tracker.
 */
package ads.loader

import reporting.AdErrorReporter
import metrics.AdMetricsCounters
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener

internal class MrecAdEventAdapter(
    private val bannerView: CrackleRtbBannerView,
    private val bidResponse: BidResponse
) : CrackleRtbMrecListener {
    /**
     * Every load failure reaches the listener as the same AdError, with code 5 and a generic
     * message, so no detail from the video side is passed on.
     */
    override fun onAdLoadFailed() {
        bannerView.listener?.onAdLoadFailed(
            AdError(
                5,
                "Internal Error"
            )
        )
    }

    override fun onAdLoadSucceeded() {
        bannerView.listener?.onAdLoadSucceeded(
            AdData(
                bidResponse.price,
                bidResponse.creativeWidth,
                bidResponse.creativeHeight,
                bidResponse.expiryTime,
                bidResponse.demandPartner
            )
        )
    }

    override fun onAdDisplayed() {
        bannerView.listener?.onAdDisplayed()
    }

    /**
     * The incoming message is dropped, and the banner listener is called with no arguments.
     */
    override fun onAdFailedToDisplay(errMsg: String) {
        bannerView.listener?.onAdFailedToDisplay()
    }

    /**
     * The impression tracker is reported on every call, but the counter rises only on the first
     * call for this banner view, which sets impressed to true.
     */
    override fun onAdImpression() {
        bannerView.listener?.onAdImpression()
        AdErrorReporter.report(bidResponse.impressionTracker)
        if (!bannerView.impressed.get()) {
            bannerView.impressed.set(true)
            AdMetricsCounters.bannerImpressions.set(AdMetricsCounters.bannerImpressions.get() + 1)
        }
    }

    override fun onAdClicked() {
        bannerView.listener?.onAdClicked()
        // getAndSet returns the old value, so only the first click reports the click tracker and
        // adds one to bannerClicks. Later clicks still reach the listener.
        if (!bannerView.clicked.getAndSet(true)) {
            AdErrorReporter.report(bidResponse.clickTracker)
            bannerView.clicked.set(true)
            AdMetricsCounters.bannerClicks.set(AdMetricsCounters.bannerClicks.get() + 1)
        }
    }

    override fun onAdViewabilityGenerated() {
        AdErrorReporter.report(bidResponse.viewabilityUrl)
    }

    override fun onAdFirstQuartileGenerated() {
        AdErrorReporter.report(bidResponse.firstQuarterTracker)
    }

    override fun onAdSecondQuartileGenerated() {
        AdErrorReporter.report(bidResponse.secondQuarterTracker)
    }

    override fun onAdThirdQuartileGenerated() {
        AdErrorReporter.report(bidResponse.thirdQuarterTracker)
    }

    override fun onAdFourthQuartileGenerated() {
        AdErrorReporter.report(bidResponse.fourthQuarterTracker)
    }
}
