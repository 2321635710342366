/*
 * Listens to a native ad request in a group that shares a pending-request counter and a loaded
 * flag. Impressions go to the ImpressionCallback and clicks go to the CrackleAdListener. Failures
 * report the response info and decrement the counter. This class reads the loaded flag but never
 * sets it, and it has no load-success handler.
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

class RewardedInterstitialNativeAdListener(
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
            // With a counter of 2, the first failure leaves 1 and reports nothing; the second
            // leaves 0 and, unless the flag is set, passes this error's code and message on.
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
        }
    }
}
