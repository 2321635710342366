/*
 * Resumes an app-open load with the next SSPs once a bid result arrives, passing the bound request
 * state plus the incoming AdRequestInfo to CrackleAppOpenAd.loader.loadNextSsps.
 */
package app.ads

import android.content.Context

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Every value is fixed at construction, so each invoke passes the same counts and error; only
 * crackleBid changes between calls.
 */
internal class AppOpenShowAction(
    private val context: Context,
    private val adRequest: AdUnitInfo,
    private val adUnitId: String,
    private val adListener: CrackleAdListener?,
    private val bidPrice: Double,
    private val isBidding: Boolean,
    private val onComplete: () -> Unit,
    private val width: Int,
    private val height: Int,
    private val error: AdsError,
    private val attempt: Int,
) : (AdRequestInfo) -> Unit {
    /**
     * The in-house bid is always skipped here, attempt is passed as loopLimit, isBidding as
     * triggerListener, and the incoming AdRequestInfo becomes crackleBid.
     */
    override fun invoke(current: AdRequestInfo) {
        // The stored AdsError goes on as the sequence error; width and height are the retry and
        // attempt counts.
        CrackleAppOpenAd.loader.loadNextSsps(
            context = context,
            crackleAdUnitInfo = adRequest,
            adRequestId = adUnitId,
            listener = adListener,
            adzPrice = bidPrice,
            triggerListener = isBidding,
            onAdLoadCompleted = onComplete,
            retryCount = width,
            attemptNum = height,
            crackleBid = current,
            skipInhouseBid = true,
            crackleAdErrors = error,
            loopLimit = attempt,
        )
    }
}
