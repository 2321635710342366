/*
 * Relays an ad view's events to a CrackleAdViewAdListener. On an impression, MediationManager
 * first drops the ads held for the network named in the shared reference, and then the
 * ImpressionCallback runs. Load failures report the response info when present and are always
 * forwarded, since no counter is involved.
 */
package tech.jalvalor.admanager

import android.content.Context
import app.ads2.AdResponseReporter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import kotlin.jvm.internal.Ref
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Ad listener for an ad view.
 */
class UnifiedAdLoadListener(
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val predicate: Ref.ObjectRef<String>,
    private val onImpression: ImpressionCallback
) : AdListener() {

    override fun onAdImpression() {
        // The reference is read at impression time, so a value set into it after construction is
        // the one used.
        MediationManager.removeAdsForNetwork(predicate.element)
        onImpression.invoke()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // Report the ad's response info
        adError.responseInfo?.let { responseInfo ->
            AdResponseReporter.reportResponse(
                responseInfo,
                "toString(...)",
                MediationManager,
                context
            )
        }

        // Every failure reaches the listener, unlike the counter-gated listeners.
        listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }
}
