/*
 * Loads and checks the VAST response for an interstitial ad, waiting at most five seconds. A valid
 * ad goes to onVastParsed. Every other outcome sends a coded failure to the listener and the error
 * reporter: 1000 for a timeout, 401 for missing media and 100 for other exceptions. Cancellation
 * is rethrown.
 */
package ads.loader

import ad.vast.video.TrackingPinger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import reporting.AdErrorReporter
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd
import tech.jalvalor.cracklertbsdk.vast.VastAd

internal class InterstitialLoadJob(private val ad: CrackleRtbInterstitialAd) {
    /**
     * Version string included in every error report.
     */
    private object Version {
        const val SDK = "2.2.18"
    }

    private companion object {
        private const val NO_VAST_TIMEOUT = 5000L
    }

    suspend fun run(scope: CoroutineScope) {
        runCatching {
            val startTime = System.currentTimeMillis()
            // Started in the caller's scope, so the timeout cancels only the wait, not the load
            // itself; under its own supervisor, so a parse failure reaches the await below and
            // not the caller's scope.
            val loadVastJob = scope.async(SupervisorJob()) { interstitialLoadCoroutine(ad) }
            // A null result means either that the wait timed out or that the load itself returned
            // null. The elapsed time below tells the two apart.
            val vast = withTimeoutOrNull(NO_VAST_TIMEOUT) {
                AwaitVastJob(loadVastJob).run()
            } as VastAd?
            if (vast == null) {
                ad.vastAd = null
                val currentTime = System.currentTimeMillis()
                // Example: a null arriving after 5000 ms or more is a timeout and gets code 1000.
                // A null after 1200 ms means the load produced no ad and gets code 401.
                if (currentTime - startTime >= NO_VAST_TIMEOUT) {
                    ad.listener?.onAdLoadFailed(
                        AdError(1000, "Vast Parsing Timeout Error")
                    )
                    AdErrorReporter.report(
                        ad.logTag,
                        "Sdk Ver: ${Version.SDK} Vast Parsing Timeout Error Time is : $currentTime\nAdm is \n ${ad.adMarkup}",
                        ad.logFilePath,
                    )
                } else {
                    ad.listener?.onAdLoadFailed(
                        AdError(401, "Media File Absent Error")
                    )
                    AdErrorReporter.report(
                        ad.logTag,
                        "Sdk Ver: ${Version.SDK} Media File Absent Error Time is : $currentTime\nAdm is \n ${ad.adMarkup}",
                        ad.logFilePath,
                    )
                }
            } else {
                ad.vastAd = vast
                val adGroup = vast.linear
                // A null mediaFiles list passes this test. Only a missing linear or an empty list
                // is rejected.
                if (adGroup != null && adGroup.mediaFiles?.isEmpty() != true) {
                    ad.onVastParsed(ad)
                } else {
                    // missing or empty list in the parsed ad: reported as absent media
                    ad.listener?.onAdLoadFailed(
                        AdError(401, "Media File Absent Error")
                    )
                    // Error URLs are pinged with code 401 only on this path, where a parsed VAST
                    // response exists.
                    ad.vastAd?.errorUrls?.let { TrackingPinger.fireErrorUrls(it, 401) }
                    val currentTime =
                        System.currentTimeMillis()
                    AdErrorReporter.report(
                        ad.logTag,
                        "Sdk Ver: ${Version.SDK} Media File Absent Error Time is : $currentTime\nAdm is \n ${ad.adMarkup}",
                        ad.logFilePath,
                    )
                }
            }
        }.onFailure {
            // Rethrown so that cancelling the caller's coroutine is not reported as a parse
            // failure.
            if (it is kotlinx.coroutines.CancellationException) throw it
            // Any other exception ends here with code 100, including a load failure rethrown by
            // the await.
            ad.listener?.onAdLoadFailed(
                AdError(100, "Vast parsing failed.")
            )
            AdErrorReporter.report(
                ad.logTag,
                "Sdk Ver: ${Version.SDK} Vast Parsing Failed Error Time is : ${System.currentTimeMillis()}\nAdm is \n ${ad.adMarkup}\nError Is: ${it.message}",
                ad.logFilePath,
            )
        }
    }
}
