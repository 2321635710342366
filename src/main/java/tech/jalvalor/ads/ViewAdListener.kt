package tech.jalvalor.ads

import ah.ResponseLogger
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import kotlin.jvm.internal.Ref
import oe.ImpressionCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * An [AdListener] for view ads that listens for ad
 * clicks, failures, and impressions.
 *
 * @param listener The [CrackleAdViewAdListener] to notify about ad events.
 * @param context The context used for logging.
 * @param sspName Holds the network name handed to the mediation manager; read when the impression happens.
 * @param impressionCallback Callback triggered when an ad impression is recorded.
 */
internal class ViewAdListener(
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val sspName: Ref.ObjectRef<String>,
    private val impressionCallback: ImpressionCallback,
) : AdListener() {
    /**
     * Called when the ad is clicked.
     * This method triggers when a user clicks on the ad, 
     * notifying the listener to handle the click event appropriately.
     */
    override fun onAdClicked() {
        listener.onAdClicked()
    }

    /**
     * Called when the ad fails to load.
     * This method logs the failure and notifies the listener with the error details.
     *
     * @param adError The error details of the failure.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        // Every failure is logged before the listener is called.
        adError.responseInfo?.let { ResponseLogger.log(it, "toString(...)", MediationManager, context) }
        // There is no shared counter or loaded flag here. Each failure reaches the listener, so
        // two failures mean two calls.
        listener.onAdFailedToLoad(
            AdsError(
                adError.code,
                adError.message,
            ),
        )
    }

    /**
     * Called when an impression is recorded for the ad.
     * This method passes the current network name to the mediation manager and triggers the callback.
     */
    override fun onAdImpression() {
        // sspName.element is read when the impression happens, not when this listener was built,
        // so a later assignment is honoured.
        MediationManager.removeAdsForNetwork(sspName.element)
        impressionCallback.invoke()
    }
}
