/*
 * Turns the callbacks of an underlying ad view into calls on the native ad's own listener, and
 * fires the matching tracking URLs through AdErrorReporter. Load success is wrapped into
 * AdDataNative together with a revenue binder and the ad's assets, and every load failure is
 * reported as one fixed error. Click and impression reporting are guarded by flags held on
 * nativeAd, so any listener built for the same ad shares them. Quartile URLs come from the ad's
 * bid response.
 */
package ads.loader

import common.AdMetricsCounters
import network.AdErrorReporter
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbNative
import tech.jalvalor.cracklertbsdk.data.AdDataNative
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener

class NativeAdEventListener(private val nativeAd: CrackleRtbNative) :
    CrackleRtbMrecListener {
    /**
     * nativeAssets is read at the moment of success, so it must already be set on the ad by then.
     */
    override fun onAdLoadSucceeded() {
        nativeAd.listener?.onAdLoadSucceeded(
            AdDataNative(
                AdRevenueBinder(nativeAd),
                nativeAd.nativeAssets,
            ),
        )
    }

    /**
     * The underlying callback carries no detail, so every failure maps to the same error.
     */
    override fun onAdLoadFailed() {
        nativeAd.listener?.onAdLoadFailed(
            AdError(
                5,
                "Internal Error",
            ),
        )
    }

    override fun onAdDisplayed() {
        nativeAd.listener?.onAdDisplayed()
    }

    override fun onAdFailedToDisplay(errMsg: String) {
        nativeAd.listener?.onAdFailedToDisplay()
    }

    /**
     * The app listener hears every click, but the tracker and global count fire only on the first
     * click; three clicks give three callbacks, one tracker hit and a count raised by one.
     */
    override fun onAdClicked() {
        nativeAd.listener?.onAdClicked()
        if (!nativeAd.clickReported.get()) {
            nativeAd.clickReported.set(true)
            nativeAd.clickTracker?.let { AdErrorReporter.fireTracker(it) }
            AdMetricsCounters.clickCount.set(AdMetricsCounters.clickCount.get() + 1)
        }
    }

    /**
     * Here the listener call is also inside the guard, so a second impression is silent.
     */
    override fun onAdImpression() {
        if (!nativeAd.impressionReported.get()) {
            nativeAd.impressionReported.set(true)
            nativeAd.listener?.onAdImpression()
            nativeAd.impressionTracker?.let { AdErrorReporter.fireTracker(it) }
            AdMetricsCounters.impressionCount.set(AdMetricsCounters.impressionCount.get() + 1)
        }
    }

    /**
     * No guard here: each call fires the viewability URL again.
     */
    override fun onAdViewabilityGenerated() {
        nativeAd.viewabilityTracker?.let { AdErrorReporter.fireTracker(it) }
    }

    /**
     * If there is no bid response or no URL, nothing is fired.
     */
    override fun onAdFirstQuartileGenerated() {
        nativeAd.bidResponse?.firstQuarterTracker
            ?.let { AdErrorReporter.fireTracker(it) }
    }

    override fun onAdSecondQuartileGenerated() {
        nativeAd.bidResponse?.secondQuarterTracker
            ?.let { AdErrorReporter.fireTracker(it) }
    }

    override fun onAdThirdQuartileGenerated() {
        nativeAd.bidResponse?.thirdQuarterTracker
            ?.let { AdErrorReporter.fireTracker(it) }
    }

    override fun onAdFourthQuartileGenerated() {
        nativeAd.bidResponse?.fourthQuarterTracker
            ?.let { AdErrorReporter.fireTracker(it) }
    }
}
