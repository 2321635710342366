package tech.jalvalor.ads

import app.ads2.AdResponseReporter
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import kotlin.jvm.internal.Ref
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * An [AdListener] for view ads that listens for ad failures,
 * clicks, and impressions.
 *
 * @param pendingCount An atomic counter tracking the number of pending ad operations.
 * @param loaded An atomic flag indicating whether an ad has been successfully loaded.
 * @param listener The [CrackleAdViewAdListener] to notify about ad events.
 * @param context The context used for logging.
 * @param sspName Holds the network name handed to the mediation manager; read when the impression happens.
 * @param impressionCallback A callback that triggered when an ad impression is recorded.
 */
internal class BannerViewAdListener(
    private val pendingCount: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val sspName: Ref.ObjectRef<String>,
    private val impressionCallback: ImpressionCallback,
) : AdListener() {
    /**
     * Called when the ad is clicked.
     * Notifies the listener via the listener callback.
     */
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    /**
     * Called when the ad fails to load.
     * This method logs the response information and checks whether all pending requests 
     * have completed before triggering the failure callback on the listener.
     *
     * @param adError The error details when the ad fails to load.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        // The log comes before the counter check, so every failure is recorded, including silent
        // ones.
        adError.responseInfo?.let { AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context) }
        // Only the failure that takes the shared counter to zero can notify the listener, and only
        // if no ad has loaded. With 3 pending requests, the first two failures leave 2 and 1 and
        // stay silent.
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

    /**
     * Called when an impression is recorded for the ad.
     * This method passes the current network name to the mediation manager and
     * triggers the provided impression callback.
     */
    override fun onAdImpression() {
        // sspName.element is read here, at impression time, not when the listener was built, so a
        // name set afterwards is the one passed on.
        MediationManager.removeAdsForNetwork(sspName.element)
        impressionCallback.invoke()
    }
}
