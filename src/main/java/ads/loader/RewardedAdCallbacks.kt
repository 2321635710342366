/*
 * Passes rewarded-ad lifecycle events on to the app's listener and fires the tracking URLs from
 * the bid response. Atomic flags on the ad make some work happen only once: the reward before
 * dismissal, the click count and tracker, and the impression count and tracker. Closing the ad or
 * failing to display it marks it not loaded and clears its activity reference. A display failure
 * is also reported along with the ad markup.
 */
package ads.loader

import events.AdEventListener
import metrics.AdMetricsCounters
import reporting.AdErrorReporter
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.CrackleReward

/**
 * [AdEventListener] implementation for the rewarded video ad lifecycle.
 */
class RewardedAdCallbacks(
    private val ad: CrackleRtbRewardedAd,
) : AdEventListener {
    override fun onAdClosed() {
        // Only the first close, while isReleased is still false, grants the reward. Dismissal is
        // sent on every close.
        if (!ad.isReleased.get()) {
            val crackleReward =
                CrackleReward(
                    1,
                    "crackle-reward",
                )
            ad.listener?.onUserRewarded(crackleReward)
            ad.isReleased.set(true)
        }
        ad.listener?.onAdDismissed()

        AdErrorReporter.fireTracker(ad.bidResponse?.rewardedUrl)
        ad.loaded.set(false)
        (ad.activityRef)?.clear()
        ad.activityRef = null
    }

    override fun onAdClicked() {
        try {
            ad.listener?.onAdClicked()
            // isShown acts as the click-once flag here: the listener hears every click, but the
            // counter and click tracker fire only on the first.
            if (!ad.isShown.get()) {
                ad.isShown.set(true)
                val clicks = AdMetricsCounters.clickCount
                clicks.set(clicks.get() + 1)
                ad.bidResponse?.clickTracker?.let {
                    AdErrorReporter.fireTracker(it)
                }
            }
        } catch (th: Throwable) {
        }
    }

    override fun onAdDisplayed() {
        try {
            ad.listener?.onAdDisplayed()
            ad.listener?.onAdImpression()
            // isLoading acts as the impression-once flag, following the same pattern as the click
            // handling.
            if (!ad.isLoading.get()) {
                ad.isLoading.set(true)
                val impressions = AdMetricsCounters.impressionCount
                impressions.set(impressions.get() + 1)
                ad.bidResponse?.impressionTracker?.let {
                    AdErrorReporter.fireTracker(it)
                }
            }
        } catch (th: Throwable) {
        }
    }

    override fun onAdViewabilityGenerated() {
        try {
            ad.bidResponse?.viewabilityUrl?.let {
                AdErrorReporter.fireTracker(it)
            }
        } catch (th: Throwable) {
        }
    }

    override fun onAdFailedToDisplay(
        errCode: Int,
        errMsg: String,
    ) {
        ad.listener?.onAdFailedToDisplay(errMsg)
        ad.loaded.set(false)
        (ad.activityRef)?.clear()
        ad.activityRef = null
        AdErrorReporter.report(
            ad.logTag,
            ("Sdk Ver: 2.2.18  Time is : ${System.currentTimeMillis()}" + "ErrMsg: is $errMsg  and err Code is $errCode\nAdm is \n ${ad.adMarkup}"),
            ad.logTarget,
        )
    }
}
