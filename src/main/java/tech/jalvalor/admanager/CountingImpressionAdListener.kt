/*
 * Forwards AdListener events to a CrackleAdListener and joins a request round through a shared
 * counter and a loaded flag. It reports a load error to the listener only when it is the last
 * outstanding failure. Clicks and impressions are passed through unchanged.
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

internal class CountingImpressionAdListener(
    private val counter: AtomicInteger,
    private val adLoaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val onImpression: ImpressionCallback
) : AdListener() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.also {
            AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
        }
        // Each failure decrements the counter, and only the decrement that reaches exactly 0 can
        // notify. Example: starting at 3, the counter reads 2, then 1, then 0 on the third
        // failure, which notifies only while adLoaded is false. Success is never counted here.
        if (counter.decrementAndGet() == 0 && !adLoaded.get())
            listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    override fun onAdClicked() = listener.onAdClicked()

    override fun onAdImpression() {
        onImpression()
    }
}
