/*
 * Listens to a native ad request that shares a pending-request counter and a loaded flag with
 * others. Impressions go to the ImpressionCallback and clicks go to the CrackleAdListener. Each
 * failure reports the response info, if present, and decrements the counter. This class only reads
 * the flag.
 */
package tech.jalvalor.admanager

import android.content.Context
import app.ads2.AdResponseReporter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class RewardedNativeAdListener(
    private val counter: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val onImpression: ImpressionCallback
) : AdListener() {

    override fun onAdImpression() {
        onImpression.invoke()
    }

    override fun onAdClicked() = listener.onAdClicked()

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

        // Fail only when the last pending request fails and none has loaded
        if (counter.decrementAndGet() == 0 && !loaded.get()) {
            // With a counter of 3, failures leave 2, then 1, then 0. Only the last one, with no ad
            // loaded, reaches the listener.
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
