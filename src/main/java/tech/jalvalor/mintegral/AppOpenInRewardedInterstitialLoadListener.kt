package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS12
import app.reward.ReportSender
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import android.content.Context
import app.reward.DelayHelper
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat

/**
 * Load listener for an app-open ad loaded as the add-on of a rewarded-interstitial slot; it is
 * stored under RI. remaining counts the placements still loading: the failure is reported once
 * all of them failed, and only the first placement that loads reports onAdLoaded.
 */
internal class AppOpenInRewardedInterstitialLoadListener(
    private val price: Double,
    private val handler: MBSplashHandler,
    private val context: Context,
    private val ssp: ZZS12,
    private val adTimeout: Int,
    private val unitId: String,
    private val paidEventCallback: (Double) -> Unit,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val remaining: AtomicInteger
) : MBSplashLoadListener {
    override fun onLoadSuccessed(ids: MBridgeIds?, reqType: Int) {
        val ad = CrackleAd(price, 0, 0)
        val timeout = if (adTimeout > 0) adTimeout else 55
        // When the SDK is enabled and the handler is not ready yet, registration waits for
        // readiness; a handler that never becomes ready is never registered.
        if (MediationManager.isSdkEnabled && !handler.isReady) {
            val adhost = ReportSender.append(ssp, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                .append(ssp.getSdkVersion()).append("&av=1.2.4.0").toString()
            MediationManager.waitUntilAdReady(
                adhost,
                timeout,
                { handler.isReady },
                {
                    MediationManager.addLoadedAd(
                        context.applicationContext, ssp.getName(), AdFormat.RI, handler,
                        timeout, unitId, ad, adhost
                    )
                    DelayHelper.delay(price, 1000.0, paidEventCallback)
                },
                {
                    if (remaining.decrementAndGet() == 0 && !loaded.get()) {
                        listener.onAdFailedToLoad(ssp.internalErrorMsg)
                    }
                },
                {
                    if (loaded.compareAndSet(false, true)) {
                        listener.onAdLoaded(price)
                    }
                },
                { handler.onDestroy() }
            )
            return
        }
        MediationManager.addLoadedAd(
            context.applicationContext, ssp.getName(), AdFormat.RI, handler,
            timeout, unitId, ad, ""
        )
        DelayHelper.delay(price, 1000.0, paidEventCallback)
        if (loaded.compareAndSet(false, true)) {
            listener.onAdLoaded(price)
        }
    }

    override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
        ZZS12.isAppOpenAdCalled.set(false)
        handler.onDestroy()
        if (remaining.decrementAndGet() == 0 && !loaded.get()) {
            listener.onAdFailedToLoad(AdsError(code, message ?: ""))
        }
    }

    override fun isSupportZoomOut(ids: MBridgeIds?, supported: Boolean) {}
}
