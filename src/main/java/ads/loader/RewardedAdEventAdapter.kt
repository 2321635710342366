/*
 * Turns VAST video player callbacks for one rewarded ad into listener calls, tracking pings and
 * cleanup. Most events fire the URLs stored under a matching key in the ad response's linear
 * tracking map. Quartile, complete and viewability events also fire the bid response's own
 * trackers. Flags on the rewarded ad let click counting, impression counting and the reward happen
 * once each. Failure and close share a teardown that deletes cached assets, marks the ad unloaded
 * and clears the activity reference and the static callback. Every handler swallows any Throwable,
 * so an exception silently skips the rest of that handler.
 */
package ads.loader

import ad.vast.video.AdVideoCallback
import ad.vast.video.TrackingPinger
import reporting.AdErrorReporter
import metrics.AdMetricsCounters
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

internal class RewardedAdEventAdapter(
    private val rewardedAd: CrackleRtbRewardedAd
) : AdVideoCallback {
    override fun onAdFailedToDisplay(errorCode: Int, errMsg: String) {
        try {
            rewardedAd.listener?.onAdFailedToDisplay(errMsg)
            // When the ad response has error URLs, they are fired with 900 as the error value.
            rewardedAd.adResponse?.errorUrls?.let { urls ->
                TrackingPinger.fireErrorUrls(urls, 900)
            }
            // Deletes the video, end card and icon assets by key; onAdClosed deletes the same
            // three.
            rewardedAd.deleteCachedAsset("video")
            rewardedAd.deleteCachedAsset("endCard")
            rewardedAd.deleteCachedAsset("icon")
            // The report carries device info, the current time, the message, the code and the full
            // ad markup, and is sent with the ad's log tag and target.
            AdErrorReporter.report(
                rewardedAd.logTag,
                "Sdk Ver: 2.2.18 Device Info: ${rewardedAd.deviceInfo} Time is : ${System.currentTimeMillis()}ErrMsg: is $errMsg  and err Code is $errorCode\nAdm is \n ${rewardedAd.adMarkup}",
                rewardedAd.logTarget
            )
            // Marks the ad as unloaded, then releases the activity and the static callback so
            // neither outlives the failed show.
            rewardedAd.loaded.set(false)
            rewardedAd.activityRef?.clear()
            rewardedAd.activityRef = null
            ShowFullScreenVideo.adCallback = null
        } catch (_: Throwable) {
        }
    }

    override fun onAdClicked(clickThrough: Boolean) {
        try {
            rewardedAd.listener?.onAdClicked()
            // A click-through fires the ad response's click tracking URLs. Any other click fires
            // the first end card's click URLs, and does nothing when that list is null or empty.
            if (clickThrough) {
                rewardedAd.adResponse?.let {
                    TrackingPinger.fireUrlList(it.clickTrackingUrls)
                }
            } else {
                rewardedAd.endCardList?.let {
                    it.getOrNull(0)?.let { tracker ->
                        TrackingPinger.fireUrlList(tracker.clickTrackingUrls)
                    }
                }
            }
            // isShown works as a once-only guard here. The first click adds to the count and fires
            // the bid click tracker, while later clicks only reach the listener and the VAST URLs.
            if (!rewardedAd.isShown.get()) {
                rewardedAd.isShown.set(true)
                AdMetricsCounters.clickCount.set(AdMetricsCounters.clickCount.get() + 1)
                AdErrorReporter.fireTracker(rewardedAd.bidResponse?.clickTracker)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdImpression() {
        try {
            rewardedAd.listener?.onAdImpression()
            rewardedAd.adResponse?.let {
              TrackingPinger.fireImpressions(it.impressionUrls)
            }
            // VAST impression URLs fire on every call, but isLoading limits the counter and the
            // bid impression tracker to the first call.
            if (!rewardedAd.isLoading.get()) {
                rewardedAd.isLoading.set(true)
                AdMetricsCounters.impressionCount.set(AdMetricsCounters.impressionCount.get() + 1)
                AdErrorReporter.fireTracker(rewardedAd.bidResponse?.impressionTracker)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onPrivacyIconClick() {
        try {
            // Only the first icon's tracking URLs fire, and a null or empty icon list does
            // nothing.
            rewardedAd.iconList?.let {
                it.getOrNull(0)?.let { icon ->
                    TrackingPinger.fireUrlList(icon.trackingUrls)
                }
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdMuted() {
        try {
            // Keeps entries whose key is exactly "mute", case-sensitive, and flattens their URL
            // lists into one. For example, {start: [a], mute: [b, c]} fires b and c.
            rewardedAd.adResponse?.linear?.trackingEvents?.let {
                TrackingPinger.fireUrls(
                    it.filter { event -> event.key.equals("mute") }.values
                        .flatten()
                )
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * The key "unMute" is matched ignoring case, so the standard "unmute" key fires as well.
     */
    override fun onAdUnmuted() {
        try {
            rewardedAd.adResponse?.linear?.trackingEvents?.let {
                TrackingPinger.fireUrls(
                    it.filter { event -> event.key.equals("unMute", ignoreCase = true) }.values
                        .flatten()
                )
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdFirstQuartile() {
        try {
            // The bid tracker fires before the VAST lookup, so it still goes out when the ad
            // response is null.
            AdErrorReporter.fireTracker(rewardedAd.bidResponse?.firstQuarterTracker)
            rewardedAd.adResponse?.linear?.trackingEvents?.let {
                TrackingPinger.fireUrls(
                    it.filter { event -> event.key.equals("firstQuartile") }.values
                        .flatten()
                )
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdMidpoint() {
        try {
            AdErrorReporter.fireTracker(rewardedAd.bidResponse?.secondQuarterTracker)
            rewardedAd.adResponse?.linear?.trackingEvents?.let {
                TrackingPinger.fireUrls(
                    it.filter { event -> event.key.equals("midpoint") }.values
                        .flatten()
                )
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Skipping only fires the skip URLs. It neither calls the listener nor grants a reward.
     */
    override fun onAdSkipped() {
        try {
            rewardedAd.adResponse?.linear?.trackingEvents?.let {
                TrackingPinger.fireUrls(
                    it.filter { event -> event.key.equals("skip") }.values
                        .flatten()
                )
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdThirdQuartile() {
        try {
            AdErrorReporter.fireTracker(rewardedAd.bidResponse?.thirdQuarterTracker)
            rewardedAd.adResponse?.linear?.trackingEvents?.let {
                TrackingPinger.fireUrls(
                    it.filter { event -> event.key.equals("thirdQuartile") }.values
                        .flatten()
                )
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdComplete() {
        try {
            // Completion pairs the bid's fourth-quarter tracker with the VAST complete URLs.
            AdErrorReporter.fireTracker(rewardedAd.bidResponse?.fourthQuarterTracker)
            rewardedAd.adResponse?.linear?.trackingEvents?.let {
                TrackingPinger.fireUrls(
                    it.filter { event -> event.key.equals("complete") }.values
                        .flatten()
                )
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdDisplayed() {
        try {
            // The start URLs fire only after the listener's onAdDisplayed returns normally.
            rewardedAd.listener?.onAdDisplayed()
            rewardedAd.adResponse?.linear?.trackingEvents?.let {
                TrackingPinger.fireUrls(
                    it.filter { event -> event.key.equals("start") }.values
                        .flatten()
                )
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdViewabilityGenerated() {
        try {
            AdErrorReporter.fireTracker(rewardedAd.bidResponse?.viewabilityUrl)
        } catch (_: Throwable) {
        }
    }

    override fun onAdCreativeView() {
        try {
            // creativeView fires for both the linear creative and the first end card, each taken
            // from its own tracking map.
            rewardedAd.adResponse?.linear?.trackingEvents?.let {
                TrackingPinger.fireUrls(
                    it.filter { event -> event.key.equals("creativeView") }.values
                        .flatten()
                )
            }
            rewardedAd.endCardList?.let { list ->
                list.getOrNull(0)?.trackingEvents?.let {
                    TrackingPinger.fireUrls(
                        it.filter { event -> event.key.equals("creativeView") }.values
                            .flatten()
                    )
                }
            }
        } catch (_: Throwable) {
        }
    }

    override fun onSkipClick() {
        try {
            // isReleased lets the reward of 1 and the bid's rewarded tracker go out once. The flag
            // is set only after both, so a throwing listener leaves it false.
            if (!rewardedAd.isReleased.get()) {
                rewardedAd.listener?.onUserRewarded(CrackleReward(1, "crackle-reward"))
                AdErrorReporter.fireTracker(rewardedAd.bidResponse?.rewardedUrl)
                rewardedAd.isReleased.set(true)
            }
        } catch (_: Throwable) {
        }
    }

    override fun onAdClosed(eventsList: ArrayList<*>) {
        try {
            // The listener is notified first, then the closeLinear URLs fire and the same teardown
            // as the failure path runs, without error pings or a report.
            rewardedAd.listener?.onAdDismissed()
            rewardedAd.adResponse?.linear?.trackingEvents?.let {
                TrackingPinger.fireUrls(
                    it.filter { event -> event.key.equals("closeLinear") }.values
                        .flatten()
                )
            }
            rewardedAd.deleteCachedAsset("video")
            rewardedAd.deleteCachedAsset("endCard")
            rewardedAd.deleteCachedAsset("icon")
            rewardedAd.loaded.set(false)
            rewardedAd.activityRef?.clear()
            rewardedAd.activityRef = null
            ShowFullScreenVideo.adCallback = null
        } catch (_: Throwable) {
        }
    }
}
