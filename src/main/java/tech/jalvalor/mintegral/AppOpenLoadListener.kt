/*
 * Load listener for a ZZS12 splash handler loaded as an app-open (AO) ad. A failure frees the
 * app-open flag, destroys the handler and reports the error. A success registers the handler with
 * MediationManager as a loaded AO ad, passes the price and paidEventCallback to DelayHelper.delay,
 * and reports onAdLoaded with the bid price. When the SDK is enabled and the handler is not ready
 * yet, these steps run through MediationManager.waitUntilAdReady instead of at once.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS12
import android.content.Context
import app.reward.ReportSender
import app.reward.DelayHelper
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class AppOpenLoadListener(
    private val price: Double,
    private val handler: MBSplashHandler,
    private val context: Context,
    private val ssp: ZZS12,
    private val timeout: Int,
    private val placementId: String,
    private val paidEventCallback: (Double) -> Unit,
    private val listener: tech.jalvalor.core_sdk.listener.CrackleAdListener
) : MBSplashLoadListener {
    /**
     * A null message becomes an empty string in the reported AdsError.
     */
    override fun onLoadFailed(ids: MBridgeIds?, message: String?, code: Int) {
        ZZS12.isAppOpenAdCalled.set(false)
        handler.onDestroy()
        listener.onAdFailedToLoad(AdsError(code, message ?: ""))
    }

    override fun onLoadSuccessed(ids: MBridgeIds?, code: Int) {
        // The ad carries the bid price with zero width and height.
        val ad = CrackleAd(price, 0, 0)
        if (MediationManager.isSdkEnabled && !handler.isReady) {
            // The tag is "ssp=s" plus what ReportSender.append adds, then the SDK version and the
            // adapter version.
            val verificationUrl = ReportSender.append(ssp, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                .append(ssp.getSdkVersion()).append("&av=1.2.4.0").toString()
            // A timeout of zero or below falls back to 55: 0 gives 55, 30 stays 30.
            val effTimeout = if (timeout > 0) timeout else 55
            // Unlike the else branch, registration here uses the delayMs handed to func, not the
            // timeout. A failure reports ssp.internalErrorMsg, and destroyFunc frees the app-open
            // flag and destroys the handler.
            MediationManager.waitUntilAdReady(
                tag = verificationUrl,
                initialDelay = effTimeout,
                condition = { handler.isReady },
                func = { delayMs ->
                    DelayHelper.delay(price, 1000.0, paidEventCallback)
                    MediationManager.addLoadedAd(
                        context.applicationContext,
                        ssp.getName(),
                        AdFormat.AO,
                        handler,
                        delayMs,
                        placementId,
                        ad,
                        ""
                    )
                },
                failureFunc = {
                    listener.onAdFailedToLoad(ssp.internalErrorMsg)
                },
                loadedFunc = {
                    listener.onAdLoaded(price)
                },
                destroyFunc = {
                    ZZS12.isAppOpenAdCalled.set(false)
                    handler.onDestroy()
                }
            )
        } else {
            // The handler is ready or the SDK is disabled, so registration happens at once with
            // the same timeout fallback and an empty tag.
            MediationManager.addLoadedAd(
                context.applicationContext,
                ssp.getName(),
                AdFormat.AO,
                handler,
                if (timeout > 0) timeout else 55,
                placementId,
                ad,
                ""
            )
            DelayHelper.delay(price, 1000.0, paidEventCallback)
            listener.onAdLoaded(price)
        }
    }

    override fun isSupportZoomOut(ids: MBridgeIds?, isZoomOut: Boolean) {
    }
}
