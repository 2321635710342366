/*
 * Relays one banner's clicks, impressions and load failures to the listener without any shared
 * counter or flag, so each failure is passed on at once.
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

internal class SimpleBannerViewListener(
    private val listener: CrackleAdViewAdListener,
    private val context: Context,
    private val networkRef: Ref.ObjectRef<String>,
    private val impressionCallback: ImpressionCallback,
) : AdListener() {
    override fun onAdImpression() {
        // The network name is taken from the reference when the impression happens, and ads cached
        // for it are removed before the impression callback.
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
        // Every failure reaches the listener, not only a final one, carrying the SDK's code and
        // message unchanged.
        listener.onAdFailedToLoad(
            AdsError(
                code = adError.code,
                message = adError.message,
            ),
        )
    }
}
