/*
 * Relays display events of one CrackleRtbInterstitialAd to its listener, fires the bid response's
 * trackers and updates the shared AdMetricsCounters. The listener hears every event. The ad's
 * expired flag gates the click count and tracker, and its loading flag gates the impression count
 * and tracker, so each counts only while its flag is still false. Close and display failure both
 * reset loaded and drop the activity reference.
 */
package ads.loader

import events.AdEventListener
import metrics.AdMetricsCounters
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import reporting.AdErrorReporter

class InterstitialAdEventHandler(val ad: CrackleRtbInterstitialAd) : AdEventListener {
    override fun onAdViewabilityGenerated() {
        try {
            ad.bidResponse?.viewabilityUrl?.let { AdErrorReporter.fireTracker(it) }
        } catch (e: Throwable) {
        }
    }

    override fun onAdClicked() {
        try {
            ad.listener?.onAdClicked()
            // Setting the flag here stops later clicks from being counted or tracked again.
            if (!ad.expired.get()) {
                ad.expired.set(true)
                AdMetricsCounters.clickCount.set(AdMetricsCounters.clickCount.get() + 1)
                ad.bidResponse?.clickTracker?.let { AdErrorReporter.fireTracker(it) }
            }
        } catch (e: Throwable) {
        }
    }

    override fun onAdDisplayed() {
        try {
            ad.listener?.onAdDisplayed()
            ad.listener?.onAdImpression()
            if (!ad.loading.get()) {
                ad.loading.set(true)
                AdMetricsCounters.impressionCount.set(AdMetricsCounters.impressionCount.get() + 1)
                ad.bidResponse?.impressionTracker?.let { AdErrorReporter.fireTracker(it) }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Clearing and nulling activityRef stops the ad from keeping the closed activity reachable.
     */
    override fun onAdClosed() {
        ad.listener?.onAdDismissed()
        ad.loaded.set(false)
        ad.activityRef?.clear()
        ad.activityRef = null
    }

    override fun onAdFailedToDisplay(errCode: Int, errMsg: String) {
        ad.listener?.onAdFailedToDisplay(errMsg)
        ad.loaded.set(false)
        ad.activityRef?.clear()
        ad.activityRef = null

        // The report appends the raw ad markup after the message, so the creative that failed can
        // be inspected.
        val error =
            "Sdk Ver: 2.2.18  Time is : ${System.currentTimeMillis()}" +
                    "ErrMsg: is $errMsg  and err Code is $errCode\nAdm is \n ${ad.adMarkup}"
        AdErrorReporter.report(ad.logTag, error, ad.logFilePath)
    }
}
