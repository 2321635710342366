/*
 * Forwards an ad view's load failures, clicks and impressions to a CrackleAdViewAdListener. Unlike
 * the counting listeners, it reports a failure right away. On impression, it first asks
 * MediationManager to remove ads for the network named in a shared reference, and then runs the
 * impression callback.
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

internal class ViewAdLoadListener(
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val expired: Ref.ObjectRef<String>,
    private val onImpression: ImpressionCallback
) : AdListener() {
    override fun onAdFailedToLoad(adError: LoadAdError) {
        adError.responseInfo?.also {
            AdResponseReporter.reportResponse(it, "toString(...)", MediationManager, context)
        }
        // Each failure reaches the listener directly, since there is no shared counter or loaded
        // flag here.
        listener.onAdFailedToLoad(AdsError(adError.code, adError.message))
    }

    override fun onAdClicked() = listener.onAdClicked()

    override fun onAdImpression() {
        // expired.element is read at impression time, not at construction, so whatever was last
        // stored in the shared reference is used.
        MediationManager.removeAdsForNetwork(expired.element)
        onImpression()
    }
}
