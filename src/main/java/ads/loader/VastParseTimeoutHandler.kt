/*
 * Runs the rewarded ad's VAST parse under a five-second limit and turns the outcome into either a
 * processed load or a load failure. The parse starts in the caller's scope under its own
 * supervisor, and awaiting its result is raced against the timeout. A null result is classified by
 * elapsed time. A result without a linear part, or with an empty media file list, fails as 401.
 * Otherwise the response is stored and processLoadedAd runs. Each failure calls the listener and
 * reports the ad markup, and cancellation is rethrown.
 */
package ads.loader

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import reporting.AdErrorReporter
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd
import tech.jalvalor.cracklertbsdk.vast.VastAd
import ad.vast.video.TrackingPinger

internal class VastParseTimeoutHandler(
    private val ad: CrackleRtbRewardedAd,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val timeStart = System.currentTimeMillis()

            // Under its own supervisor: a parse failure reaches the await, not the caller's scope.
            val vastParsingJob: Deferred<VastAd?> = scope.async(SupervisorJob()) {
                RewardedDelayTask(ad).run()
            }
            val vastResponse =
                withTimeoutOrNull(5000L) { AwaitVastJob(vastParsingJob).run() } as VastAd?

            if (vastResponse == null) {
                val timeEnd = System.currentTimeMillis()
                // Example: null after 1200 ms is reported as 401 media absent, and null at 5000 ms
                // or later as 1000 timeout. Neither fires error URLs: a response still held is an
                // earlier load's.
                if ((timeEnd - timeStart) >= 5000L) {
                    // The parse may still be running after the timeout, so it is cancelled here.
                    vastParsingJob.cancel()
                    ad.listener?.onAdLoadFailed(AdError(1000, "Vast Parsing Timeout Error"))
                    AdErrorReporter.report(
                        ad.logTag,
                        "Sdk Ver: 2.2.18 Vast Parsing Timeout Error Time is : $timeEnd\nAdm is \n ${ad.adMarkup}",
                        ad.logTarget
                    )
                } else {
                    ad.listener?.onAdLoadFailed(AdError(401, "Media File Absent Error"))
                    AdErrorReporter.report(
                        ad.logTag,
                        "Sdk Ver: 2.2.18 Media File Absent Error Time is : $timeEnd\nAdm is \n ${ad.adMarkup}",
                        ad.logTarget
                    )
                }
                // Clears the stored response so that an earlier load's result does not remain
                // after this failure.
                ad.adResponse = null
                return
            } else {
                ad.adResponse = vastResponse

                val adGroup = vastResponse.linear
                // A null mediaFiles list does not count as empty here; only a missing linear or an
                // empty list fails.
                if (adGroup == null || adGroup.mediaFiles?.isEmpty() == true) {
                    ad.listener?.onAdLoadFailed(AdError(401, "Media File Absent Error"))
                    // This response belongs to the current load, so its error URLs are fired with
                    // code 401.
                    ad.adResponse?.errorUrls?.let { TrackingPinger.fireErrorUrls(it, 401) }
                    AdErrorReporter.report(
                        ad.logTag,
                        "Sdk Ver: 2.2.18 Media File Absent Error Time is : ${System.currentTimeMillis()}\nAdm is \n ${ad.adMarkup}",
                        ad.logTarget
                    )
                    return
                }
                ad.processLoadedAd()
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as a
            // parse failure.
            throw e
        } catch (e: Throwable) {
            // Any other throw, including from processLoadedAd, is reported as code 100.
            ad.listener?.onAdLoadFailed(AdError(100, "Vast parsing failed."))
            AdErrorReporter.report(
                ad.logTag,
                "Sdk Ver: 2.2.18 Vast Parsing Failed Error Time is : ${System.currentTimeMillis()}\nAdm is \n ${ad.adMarkup}\nError Is: ${e.message}",
                ad.logTarget
            )
        }
    }
}
