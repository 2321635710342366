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
 * Adapter class that implements the ad listener for managing ad load failure logic.
 *
 * @param pendingCount The atomic integer tracking the number of pending ad requests.
 * @param loaded Atomic boolean to track if an ad has been loaded.
 * @param listener The [CrackleAdListener] ad event listener.
 * @param context The context used for logging.
 * @param impressionCallback Callback triggered when an ad impression is recorded.
 */
internal class AdListenerAdapter(
    private val pendingCount: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val impressionCallback: ImpressionCallback,
) : AdListener() {
    /** Callback fired when the ad is clicked. */
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    /**
     * Callback when an ad fails to load.
     *
     * @param adError The error information about the failure.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        // The log comes before the counter check, so failures that are never reported are still
        // recorded.
        adError.responseInfo?.let { AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context) }
        // Each failure decrements the shared counter. Only the call that reaches zero, with no ad
        // loaded, notifies the listener. With two requests, the first failure leaves 1 and stays
        // silent, and the second reaches 0 and reports its own error.
        val isRequestComplete = pendingCount.decrementAndGet() == 0
        if (isRequestComplete && !loaded.get()) {
            listener.onAdFailedToLoad(
                AdsError(
                    adError.code,
                    adError.message,
                )
            )
        }
    }

    /** Fired when an impression is recorded for the ad. */
    override fun onAdImpression() {
        impressionCallback.invoke()
    }
}
