/*
 * Listens to one banner request among several that share a pending-request counter and a loaded
 * flag. Clicks and impressions are forwarded, and a failure is reported only once every request
 * has failed. The flag is only read here, so whatever sets it on success decides whether that
 * final failure is suppressed.
 */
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

internal class BannerAdViewCountListener(
    private val remainingRequests: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val networkRef: Ref.ObjectRef<String>,
    private val impressionCallback: ImpressionCallback,
) : AdListener() {
    override fun onAdImpression() {
        // The network name is read at impression time, not at construction, so it can be filled in
        // after this listener is built; cached ads for that network go before the callback runs.
        MediationManager.removeAdsForNetwork(networkRef.element)
        impressionCallback.invoke()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            AdResponseReporter.reportResponse(responseInfo, "toString(...)", MediationManager, context)
        }
        // Failures from earlier requests produce no callback; only the one taking the count to 0
        // can notify.
        if (remainingRequests.decrementAndGet() == 0) {
            if (!loaded.get()) {
                listener.onAdFailedToLoad(
                    AdsError(
                        code = adError.code,
                        message = adError.message,
                    ),
                )
            }
        }
    }
}
