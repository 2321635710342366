/*
 * Turns splash load callbacks into MediationManager registrations of AdFormat.AO ads that hold the
 * splash handler and the placement id, and reports the price to the listener. On failure it clears
 * the app-open flag on ZZS5, destroys the handler and forwards the SDK's error code and message.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import app.reward.DelayHelper
import app.reward.ReportSender

/**
 * Listener for Mintegral splash ad loading.
 * When the core SDK requires it and the handler is not ready yet, registration
 * waits until the handler reports ready; otherwise the ad is registered at once.
 */
class SplashLoadListener(
    private val price: Double,
    private val mbSplashHandler: MBSplashHandler,
    private val placementId: Any,
    private val context: Context,
    private val mintegralAdapter: ZZS5,
    private val refreshTime: Int,
    private val className: String,
    private val paidEventCallback: (Double) -> Unit,
    private val crackleAdListener: CrackleAdListener
) : MBSplashLoadListener {
    override fun onLoadSuccessed(mBridgeIds: MBridgeIds, i: Int) {
        // The ad carries the price with a size of 0x0.
        val crackleAd = tech.jalvalor.core_sdk.CrackleAd(price, 0, 0)

        // placementId is typed Any and cast to String here and in the probe below, so a non-String
        // value throws ClassCastException. When isSdkEnabled is false, the ready check is skipped
        // and registration happens at once.
        if (MediationManager.isSdkEnabled && !mbSplashHandler.isReady(placementId as String)) {
            // Arguments in order: a report string built by ReportSender with the SDK version, the
            // refresh value (55 when not positive), a readiness probe, a registration lambda that
            // takes a refresh value, a failure lambda, a loaded lambda and a cleanup lambda.
            MediationManager.waitUntilAdReady(
                ReportSender.append(mintegralAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(mintegralAdapter.getSdkVersion()).append("&av=1.2.4.0").toString(),
                refreshTime.takeIf { it > 0 } ?: 55,
                { mbSplashHandler.isReady(placementId as String) },
                { refresh ->
                    DelayHelper.delay(
                        price,
                        1000.0,
                        paidEventCallback
                    )
                    // The refresh value supplied by waitUntilAdReady is used here instead of
                    // refreshTime.
                    MediationManager.addLoadedAd(
                        context.applicationContext,
                        mintegralAdapter.getName(),
                        tech.jalvalor.core_sdk.core.AdFormat.AO,
                        listOf(mbSplashHandler, placementId),
                        refresh,
                        className,
                        crackleAd,
                        ""
                    )
                },
                {
                    crackleAdListener.onAdFailedToLoad(mintegralAdapter.getInternalErrorMsg())
                },
                {
                    crackleAdListener.onAdLoaded(price)
                },
                {
                    // Same cleanup as onLoadFailed: clear the app-open flag, then destroy the
                    // handler.
                    ZZS5.isAppOpenAdCalled.set(false)
                    mbSplashHandler.onDestroy()
                }
            )
            return
        }

        // Immediate path: register, give the price to DelayHelper, then report loaded. A
        // refreshTime of 0 or less becomes 55.
        MediationManager.addLoadedAd(
            context.applicationContext,
            mintegralAdapter.getName(),
            tech.jalvalor.core_sdk.core.AdFormat.AO,
            listOf(mbSplashHandler, placementId),
            refreshTime.takeIf { it > 0 } ?: 55, className,
            crackleAd,
            ""
        )

        DelayHelper.delay(
            price,
            1000.0,
            paidEventCallback
        )
        crackleAdListener.onAdLoaded(price)
    }

    /**
     * Unlike the banner and native listeners, this forwards the SDK's own error code i rather than
     * 0. The flag is reset and the handler destroyed before the listener is told.
     */
    override fun onLoadFailed(mBridgeIds: MBridgeIds, s: String?, i: Int) {
        ZZS5.isAppOpenAdCalled.set(false)
        mbSplashHandler.onDestroy()
        crackleAdListener.onAdFailedToLoad(
            AdsError(
                i,
                s ?: ""
            )
        )
    }

    override fun isSupportZoomOut(mBridgeIds: MBridgeIds, b: Boolean) {
        // No implementation needed
    }

}
