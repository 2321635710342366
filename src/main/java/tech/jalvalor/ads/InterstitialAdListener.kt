package tech.jalvalor.ads

import app.ads2.AdResponseReporter
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * An [AdListener] that listens for ad failures,
 * clicks, and impressions.
 *
 * @param pendingCount An atomic counter tracking the number of pending ad operations.
 * @param loaded An atomic flag indicating whether an ad has been successfully loaded.
 * @param listener The [CrackleAdListener] to notify about ad events.
 * @param context The context used for logging.
 * @param impressionCallback A callback that triggered when an ad impression is recorded.
 */
internal class InterstitialAdListener(
    private val pendingCount: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val impressionCallback: ImpressionCallback,
) : AdListener() {
    /**
     * Called when the ad is clicked.
     * This method notifies the listener callback when the ad is clicked.
     */
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    /**
     * Called when the ad fails to load
     * This method logs the failure details and triggers the failure callback
     * after all pending requests are completed.
     *
     * @param adError The error details when the ad fails to load.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        // The log comes before the counter check, so failures that are never reported are still
        // recorded.
        adError.responseInfo?.let { AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context) }
        // The counter is shared by all pending requests. Only the failure that reaches zero, with
        // no ad loaded, calls the listener. With 3 requests, the counts after each failure are 2,
        // 1, 0.
        val isRequestComplete = pendingCount.decrementAndGet() == 0
        if (isRequestComplete && !loaded.get()) {
            listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message,
                ),
            )
        }
    }

    /** Callback for ad impression. */
    override fun onAdImpression() {
        impressionCallback.invoke()
    }
}
