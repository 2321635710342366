/*
 * Relays VAST video playback events for one interstitial to its listener and to two kinds of
 * trackers. VAST impression, click, error and per-event URLs go through TrackingPinger, and
 * bid-response trackers go through AdErrorReporter.fireTracker. Most progress events pick URLs
 * from the linear creative's trackingEvents map by exact key, and each quartile event first sends
 * its bid-response quarter tracker. Close and display failure delete the cached video, endCard and
 * icon files, reset loaded, drop the activity and clear ShowFullScreenVideo.adCallback. Every
 * method except the empty onSkipClick catches all Throwables.
 */
package ads.loader

import ad.vast.video.AdVideoCallback
import ad.vast.video.TrackingPinger
import metrics.AdMetricsCounters
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo
import reporting.AdErrorReporter

class VastVideoEventHandler(val ad: CrackleRtbInterstitialAd) : AdVideoCallback {
    override fun onPrivacyIconClick() {
        try {
            // Only the first icon asset's tracking URLs are fired. An empty or null icon list
            // fires nothing.
            ad.iconAssets?.getOrNull(0)?.let { icon ->
                TrackingPinger.fireUrlList(icon.trackingUrls)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The listener is told of every click. The VAST or end-card click trackers also fire on every
     * click, while the count and the bid click tracker fire only once.
     */
    override fun onAdClicked(isAdVideoClick: Boolean) {
        try {
            ad.listener?.onAdClicked()
            // True means the click landed on the video itself, so the VAST document's click
            // trackers are used instead of the end card's.
            if (isAdVideoClick) {
                ad.vastAd?.let { vastAd ->
                    TrackingPinger.fireUrlList(vastAd.clickTrackingUrls)
                }
            } else {
                // Only the first end-card asset's click trackers fire. A null or empty list skips
                // this step.
                ad.endCardAssets?.let { assets ->
                    val firstEndCard = assets.getOrNull(0)
                    firstEndCard?.let { trackers ->
                        TrackingPinger.fireUrlList(trackers.clickTrackingUrls)
                    }
                }
            }

            // This shares the expired flag with InterstitialAdEventHandler's click gate, so only
            // the first click that finds the flag false bumps clickCount and fires the bid click
            // tracker.
            if (!ad.expired.get()) {
                ad.expired.set(true)
                AdMetricsCounters.clickCount.set(AdMetricsCounters.clickCount.get() + 1)
                AdErrorReporter.fireTracker(ad.bidResponse?.clickTracker)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The VAST impression URLs fire on every call, and only the bid impression tracker and
     * impressionCount are limited to the first call.
     */
    override fun onAdImpression() {
        try {
            ad.listener?.onAdImpression()
            ad.vastAd?.let { vastAd ->
                TrackingPinger.fireImpressions(vastAd.impressionUrls)
            }

            // The loading flag stays true once set, so a second impression leaves impressionCount
            // unchanged.
            if (!ad.loading.get()) {
                ad.loading.set(true)
                AdMetricsCounters.impressionCount.set(AdMetricsCounters.impressionCount.get() + 1)
                AdErrorReporter.fireTracker(ad.bidResponse?.impressionTracker)
            }
        } catch (e: Throwable) {
        }

    }

    /**
     * The viewability URL comes from the bid response, not the VAST document.
     */
    override fun onAdViewabilityGenerated() {
        try {
            AdErrorReporter.fireTracker(ad.bidResponse?.viewabilityUrl)
        } catch (e: Throwable) {
        }
    }

    /**
     * Each progress handler repeats the same steps. It keeps the map entries whose key matches
     * exactly, then flattens their values, each cast to List, into one URL list.
     */
    override fun onAdSkipped() {
        try {
            ad.vastAd?.let { vastAd ->
                vastAd.linear?.let { trackers ->
                    trackers.trackingEvents?.let { eventsMap ->
                        val skipEvents = eventsMap.entries
                            .filter { entry -> entry.key == "skip" }
                            .associate { entry -> entry.key to entry.value }
                        // Example: trackingEvents {skip=[a, b], start=[c]} yields [a, b]. A value
                        // that is null or not a List throws, and the catch ends the method without
                        // firing anything.
                        val skipUrls =
                            skipEvents.entries.flatMap { entry -> entry.value as List<*> }
                        TrackingPinger.fireUrls(skipUrls)
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    override fun onSkipClick() {}

    /**
     * Both the VAST linear creativeView URLs and the first end card's creativeView URLs fire. An
     * exception in the first part skips the second, because both share one try.
     */
    override fun onAdCreativeView() {
        try {
            ad.vastAd?.let { vastAd ->
                vastAd.linear?.let { trackers ->
                    trackers.trackingEvents?.let { eventsMap ->
                        val creativeEvents = eventsMap.entries
                            .filter { entry -> entry.key == "creativeView" }
                            .associate { entry -> entry.key to entry.value }
                        val allUrls =
                            creativeEvents.entries.flatMap { entry -> entry.value as List<*> }
                        TrackingPinger.fireUrls(allUrls)
                    }
                }
            }

            // filterKeys gives the same selection as the filter and associate steps above, here
            // applied to the end card's own trackingEvents.
            ad.endCardAssets?.let { endCards ->
                endCards.getOrNull(0)?.let { adVer ->
                    adVer.trackingEvents?.let { eventMapRaw ->
                        val creativeEvents = eventMapRaw.filterKeys { it == "creativeView" }
                        val allUrls =
                            creativeEvents.entries.flatMap { it.value as List<*> }
                        TrackingPinger.fireUrls(allUrls)
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The listener is told first, then the VAST start trackers fire. No bid-response tracker is
     * tied to this event.
     */
    override fun onAdDisplayed() {
        try {
            ad.listener?.onAdDisplayed()
            ad.vastAd?.let { vastAd ->
                vastAd.linear?.let { trackers ->
                    trackers.trackingEvents?.let { eventsMap ->
                        val startEvents = eventsMap.entries
                            .filter { entry -> entry.key == "start" }
                            .associate { entry -> entry.key to entry.value }
                        val startUrls =
                            startEvents.entries.flatMap { entry -> entry.value as List<*> }
                        TrackingPinger.fireUrls(startUrls)
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    override fun onAdFirstQuartile() {
        try {
            // The bid quarter tracker fires before the VAST lookup, so it is already sent even
            // when the VAST part throws.
            AdErrorReporter.fireTracker(ad.bidResponse?.firstQuarterTracker)
            ad.vastAd?.let { vastAd ->
                vastAd.linear?.let { trackers ->
                    trackers.trackingEvents?.let { eventsMap ->
                        val firstQuartileEvents = eventsMap.entries
                            .filter { entry -> entry.key == "firstQuartile" }
                            .associate { entry -> entry.key to entry.value }
                        val firstQuartileUrls =
                            firstQuartileEvents.entries.flatMap { entry -> entry.value as List<*> }
                        TrackingPinger.fireUrls(firstQuartileUrls)
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The midpoint pairs with the bid response's secondQuarterTracker.
     */
    override fun onAdMidpoint() {
        try {
            AdErrorReporter.fireTracker(ad.bidResponse?.secondQuarterTracker)
            ad.vastAd?.let { vastAd ->
                vastAd.linear?.let { trackers ->
                    trackers.trackingEvents?.let { eventsMap ->
                        val firstQuartileEvents = eventsMap.entries
                            .filter { entry -> entry.key == "midpoint" }
                            .associate { entry -> entry.key to entry.value }
                        val firstQuartileUrls =
                            firstQuartileEvents.entries.flatMap { entry -> entry.value as List<*> }
                        TrackingPinger.fireUrls(firstQuartileUrls)
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The third quartile pairs with thirdQuarterTracker.
     */
    override fun onAdThirdQuartile() {
        try {
            AdErrorReporter.fireTracker(ad.bidResponse?.thirdQuarterTracker)
            ad.vastAd?.let { vastAd ->
                vastAd.linear?.let { trackers ->
                    trackers.trackingEvents?.let { eventsMap ->
                        val thirdQuartileEvents = eventsMap.entries
                            .filter { entry -> entry.key == "thirdQuartile" }
                            .associate { entry -> entry.key to entry.value }
                        val thirdQuartileUrls =
                            thirdQuartileEvents.entries.flatMap { entry -> entry.value as List<*> }
                        TrackingPinger.fireUrls(thirdQuartileUrls)
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }


    /**
     * Completion pairs with fourthQuarterTracker, followed by the VAST complete URLs.
     */
    override fun onAdComplete() {
        try {
            AdErrorReporter.fireTracker(ad.bidResponse?.fourthQuarterTracker)
            ad.vastAd?.let { vastAd ->
                vastAd.linear?.let { trackers ->
                    trackers.trackingEvents?.let { eventsMap ->
                        val completeEvents = eventsMap.entries
                            .filter { entry -> entry.key == "complete" }
                            .associate { entry -> entry.key to entry.value }
                        val completeUrls =
                            completeEvents.entries.flatMap { entry -> entry.value as List<*> }
                        TrackingPinger.fireUrls(completeUrls)
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The key match is exact and case-sensitive: "unmute" and "unMute" are fired here.
     */
    override fun onAdUnmuted() {
        // The lists under both keys are joined into a single fireUrls call, in the map's iteration
        // order.
        try {
            ad.vastAd?.let { vastAd ->
                vastAd.linear?.let { trackers ->
                    trackers.trackingEvents?.let { eventsMap ->
                        val skipEvents = eventsMap.entries
                            .filter { entry -> entry.key == "unmute" || entry.key == "unMute" }
                            .associate { entry -> entry.key to entry.value }
                        val skipUrls =
                            skipEvents.entries.flatMap { entry -> entry.value as List<*> }
                        TrackingPinger.fireUrls(skipUrls)
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Only the exact key mute is matched here.
     */
    override fun onAdMuted() {
        try {
            ad.vastAd?.let { vastAd ->
                vastAd.linear?.let { trackers ->
                    trackers.trackingEvents?.let { eventsMap ->
                        val skipEvents = eventsMap.entries
                            .filter { entry -> entry.key == "mute" }
                            .associate { entry -> entry.key to entry.value }
                        val skipUrls =
                            skipEvents.entries.flatMap { entry -> entry.value as List<*> }
                        TrackingPinger.fireUrls(skipUrls)
                    }
                }
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * The closeLinear trackers fire before cleanup. They share one try with it, so an exception
     * while firing them skips the file deletion and the resets below.
     */
    override fun onAdClosed(eventsList: ArrayList<*>) {
        try {
            ad.listener?.onAdDismissed()
            ad.vastAd?.let { vastAd ->
                vastAd.linear?.let { trackers ->
                    trackers.trackingEvents?.let { eventsMap ->
                        val skipEvents = eventsMap.entries
                            .filter { entry -> entry.key == "closeLinear" }
                            .associate { entry -> entry.key to entry.value }
                        val skipUrls =
                            skipEvents.entries.flatMap { entry -> entry.value as List<*> }
                        TrackingPinger.fireUrls(skipUrls)
                    }
                }
            }

            // The cached assets for this ad are removed on close, so a later show cannot reuse
            // these local files.
            ad.clearLocalFile("video")
            ad.clearLocalFile("endCard")
            ad.clearLocalFile("icon")
            ad.loaded.set(false)
            ad.activityRef?.clear()
            ad.activityRef = null
            // Clearing the static callback stops ShowFullScreenVideo from sending further events
            // to this handler.
            ShowFullScreenVideo.adCallback = null
        } catch (e: Throwable) {
        }
    }

    /**
     * The listener receives only the message, and the numeric code goes into the error report
     * below.
     */
    override fun onAdFailedToDisplay(errCode: Int, errMsg: String) {
        try {
            ad.listener?.onAdFailedToDisplay(errMsg)
            // The VAST error URLs fire with the fixed code 900, whatever errCode was passed in.
            ad.vastAd?.let { vastAd ->
                vastAd.errorUrls?.let { errUrls ->
                    TrackingPinger.fireErrorUrls(errUrls, 900)
                }
            }
            ad.clearLocalFile("video")
            ad.clearLocalFile("endCard")
            ad.clearLocalFile("icon")


            // Unlike InterstitialAdEventHandler's report, this one also includes the ad's
            // deviceInfo.
            val error =
                "Sdk Ver: 2.2.18 Device Info: ${ad.deviceInfo} " +
                        "Time is : ${System.currentTimeMillis()}" +
                        "ErrMsg: is $errMsg  and err Code is $errCode\nAdm is \n ${ad.adMarkup}"
            AdErrorReporter.report(ad.logTag, error, ad.logFilePath)

            // These resets run only after the report, so a failure while reporting leaves loaded
            // and activityRef as they were.
            ad.loaded.set(false)
            ad.activityRef?.clear()
            ad.activityRef = null
            ShowFullScreenVideo.adCallback = null
        } catch (e: Throwable) {
        }
    }
}
