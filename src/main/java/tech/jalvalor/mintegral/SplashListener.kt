/*
 * Handles splash load results from an MBSplashHandler and registers the loaded handler with
 * MediationManager as an AdFormat.I ad. Several listeners can share pendingRequests and
 * loadedOnce. Each failure decrements the counter, and a failure is reported only when the counter
 * reaches zero with nothing loaded, while compareAndSet lets onAdLoaded fire at most once. When
 * the SDK is enabled but the handler is not ready yet, registration is handed to
 * MediationManager.waitUntilAdReady.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS12
import android.content.Context
import app.reward.ReportSender
import app.reward.DelayHelper
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class SplashListener(
    private val price: Double,
    private val handler: MBSplashHandler,
    private val context: Context,
    private val mintegralSsp: ZZS12,
    private val timeout: Int,
    private val adUnitId: String,
    private val paidEventCallback: (Double) -> Unit,
    private val loadedOnce: AtomicBoolean,
    private val adListener: CrackleAdListener,
    private val pendingRequests: AtomicInteger
) :
    MBSplashLoadListener {
    override fun isSupportZoomOut(mBridgeIds: MBridgeIds?, supported: Boolean) {}

    override fun onLoadFailed(mBridgeIds: MBridgeIds?, message: String?, code: Int) {
        // The flag is cleared and the handler destroyed on every failure, even one that is not
        // reported.
        ZZS12.isAppOpenAdCalled.set(false)
        handler.onDestroy()

        // With two shared requests, the first failure brings the count to 1 and stays silent. The
        // second brings it to 0 and reports, unless some request has already loaded.
        if (pendingRequests.decrementAndGet() == 0 && !loadedOnce.get()) {
            adListener.onAdFailedToLoad(AdsError(code, message ?: ""))
        }
    }

    override fun onLoadSuccessed(ids: MBridgeIds?, code: Int) {
        val crackleAd = CrackleAd(price, 0, 0)
        // This branch returns, so the direct registration below runs only when the SDK is disabled
        // or the handler is already ready.
        if (MediationManager.isSdkEnabled && !handler.isReady) {
            // The arguments are, in order: a report query carrying the SDK version, an expiry of
            // timeout or 55, a readiness check, a registration that uses sec as its expiry, a
            // failure step with the same counter rule as onLoadFailed, a once-only loaded notice,
            // and a cleanup.
            return MediationManager.waitUntilAdReady(
                ReportSender.append(this.mintegralSsp, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(this.mintegralSsp.getSdkVersion()).append("&av=1.2.4.0").toString(),
                if (this@SplashListener.timeout > 0) this@SplashListener.timeout else 55,
                { handler.isReady },
                { sec ->
                    DelayHelper.delay(price, 1000.0, paidEventCallback)
                    MediationManager.addLoadedAd(
                        context = this.context.applicationContext,
                        sspName = this.mintegralSsp.getName(),
                        adUnitType = AdFormat.I,
                        adUnit = handler,
                        expirationInMinutes = sec,
                        sanitizedAdUnit = adUnitId,
                        crackleAd = crackleAd,
                        interactionId = ""
                    )
                },
                {
                    if (pendingRequests.decrementAndGet() == 0 && !loadedOnce.get()) {
                        adListener.onAdFailedToLoad(this.mintegralSsp.internalErrorMsg)
                    }
                },
                {
                    if (loadedOnce.compareAndSet(false, true)) {
                        adListener.onAdLoaded(price)
                    }
                },
                {
                    ZZS12.isAppOpenAdCalled.set(false)
                    handler.onDestroy()
                }
            )
        }

        // This path does not decrement pendingRequests. A timeout of 0 or less gives an expiry of
        // 55 minutes, and interactionId is empty, unlike for native ads.
        MediationManager.addLoadedAd(
            context = this.context.applicationContext,
            sspName = this.mintegralSsp.getName(),
            adUnitType = AdFormat.I,
            adUnit = handler,
            expirationInMinutes = if (this.timeout > 0) this.timeout else 55,
            sanitizedAdUnit = adUnitId,
            crackleAd = crackleAd,
            interactionId = ""
        )
        DelayHelper.delay(price, 1000.0, paidEventCallback)
        // If another listener sharing loadedOnce has already reported a load, this ad is still
        // registered but the caller is not notified again.
        if (loadedOnce.compareAndSet(false, true)) {
            adListener.onAdLoaded(price)
        }
    }
}
