/*
 * Turns a splash (app open) load result into a loaded ad registered with the mediation manager
 * under AdFormat.R. The ad is stored as the list of the splash handler and its placement id. When
 * the SDK is enabled and the placement is not yet ready, the manager gets a readiness check and
 * four callbacks from the private classes below, and all of them capture the same CrackleAd and
 * handler. A load failure and the destroy callback both clear ZZS5.isAppOpenAdCalled and destroy
 * the handler.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import app.reward.DelayHelper
import app.reward.ReportSender

internal class AppOpenInRewardedLoadListener(
    private val price: Double,
    private val splashHandler: MBSplashHandler,
    private val placementId: String,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val adTag: String,
    private val paidCallback: (Double) -> Unit,
    private val listener: CrackleAdListener
) : MBSplashLoadListener {
    /**
     * The SDK's id and int arguments are ignored; price, timeout and tag come only from the
     * constructor.
     */
    override fun onLoadSuccessed(p0: MBridgeIds?, p1: Int) {
        val ad = CrackleAd(price, 0, 0)
        // With the SDK disabled, readiness is not checked and the ad is registered straight away.
        if (!MediationManager.isSdkEnabled || splashHandler.isReady(placementId)) {
            // A timeout of zero or less falls back to 55, so 0 gives 55 and 30 stays 30; the
            // waiting branch uses the same rule.
            MediationManager.addLoadedAd(
                context.applicationContext,
                adapter.getName(), AdFormat.R, listOf(splashHandler, placementId), if (timeout > 0) timeout else 55, adTag,
                ad, ""
            )
            // Registration comes before the paid callback and onAdLoaded, so the ad is already
            // stored when the listener hears about it.
            DelayHelper.delay(price, 1000.0, paidCallback)
            listener.onAdLoaded(price)
        } else {
            // The ad is not ready yet: let the mediation manager wait for it
            MediationManager.waitUntilAdReady(
                ReportSender.append(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(adapter.getSdkVersion()).append("&av=1.2.4.0").toString(),
                if (timeout > 0) timeout else 55,
                SplashPreloadReadyCheck(splashHandler, placementId),
                SplashPreloadWaterfallCallback(
                    paidCallback, price, context, adapter, splashHandler, placementId, adTag, ad
                ),
                SplashPreloadFailedCallback(listener, adapter),
                SplashPreloadLoadedCallback(listener, price),
                SplashPreloadDestroyCallback(splashHandler)
            )
        }
    }

    /**
     * A null message becomes an empty string, and the SDK's int code becomes the AdsError code.
     */
    override fun onLoadFailed(p0: MBridgeIds?, p1: String?, p2: Int) {
        // The flag is cleared before the handler is destroyed and the listener is told, so a new
        // app open request can start from its failure callback.
        ZZS5.isAppOpenAdCalled.set(false)
        splashHandler.onDestroy()
        listener.onAdFailedToLoad(AdsError(p2, p1 ?: ""))
    }

    /**
     * Zoom-out support is not used, so this callback does nothing.
     */
    override fun isSupportZoomOut(p0: MBridgeIds?, p1: Boolean) {}
}


/**
 * Asks the handler on each call, so the manager sees readiness as it changes.
 */
private class SplashPreloadReadyCheck(
    private val splashHandler: MBSplashHandler,
    private val placementId: String
) : () -> Boolean {
    override fun invoke(): Boolean = splashHandler.isReady(placementId)
}

/**
 * Receives the timeout chosen by the manager rather than the constructor's, and registers the same
 * ad under AdFormat.R as the direct path.
 */
private class SplashPreloadWaterfallCallback(
    private val paidCallback: (Double) -> Unit,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val splashHandler: MBSplashHandler,
    private val placementId: String,
    private val adTag: String,
    private val ad: CrackleAd
) : (Int) -> Unit {
    override fun invoke(timeout: Int) {
        DelayHelper.delay(price, 1000.0, paidCallback)
        MediationManager.addLoadedAd(
            context.applicationContext, adapter.getName(), AdFormat.R, listOf(splashHandler, placementId),
            timeout, adTag, ad, ""
        )
    }
}

/**
 * Reports the adapter's internal error instead of an SDK error, because no SDK code exists here.
 */
private class SplashPreloadFailedCallback(
    private val listener: CrackleAdListener,
    private val adapter: ZZS5
) : () -> Unit {
    override fun invoke() {
        listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
    }
}

private class SplashPreloadLoadedCallback(
    private val listener: CrackleAdListener,
    private val price: Double
) : () -> Unit {
    override fun invoke() {
        listener.onAdLoaded(price)
    }
}

/**
 * Same cleanup as onLoadFailed, in the same order.
 */
private class SplashPreloadDestroyCallback(
    private val splashHandler: MBSplashHandler
) : () -> Unit {
    override fun invoke() {
        ZZS5.isAppOpenAdCalled.set(false)
        splashHandler.onDestroy()
    }
}
