/*
 * Forwards AdListener events to a CrackleAdListener while sharing a pending-request counter and a
 * loaded flag with the other callbacks of the same request round. A load failure reports its
 * response info and decrements the counter. Clicks and impressions pass straight through.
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

internal class CountingAdListener2(
    private val counter: AtomicInteger,
    private val adLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val onImpression: ImpressionCallback
) : AdListener() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        // The response is reported only when the error carries responseInfo, but the counter below
        // is decremented on every failure.
        adError.responseInfo?.also {
            AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
        }
        // Only report a failure once every pending request failed and none loaded
        if (counter.decrementAndGet() == 0 && !adLoaded.get())
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    override fun onAdClicked() = listener.onAdClicked()

    override fun onAdImpression() {
        onImpression()
    }
}
