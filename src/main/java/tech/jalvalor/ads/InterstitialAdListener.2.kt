package tech.jalvalor.ads

import helpers.ResponseLogger
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import callbacks.ImpressionCallback
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * AdListener for one of several interstitial requests sharing remainingRequests and loaded. It
 * forwards impressions and clicks and reports a load failure at most once.
 */
internal class InterstitialAdListener(
    private val remainingRequests: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val context: Context,
    private val impressionCallback: ImpressionCallback,
) : AdListener() {
    override fun onAdImpression() {
        impressionCallback.invoke()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        val responseInfo = adError.responseInfo
        if (responseInfo != null) {
            ResponseLogger.log(responseInfo, "toString(...)", MediationManager, context)
        }
        // Only the failure that drops the shared counter to zero reports, and only if no request
        // has loaded. With two requests, the first failure is silent.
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
