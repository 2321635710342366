/*
 * Answers the load events of a ZZS12 new-interstitial handler for one request and turns a loaded
 * resource into an ad registered with MediationManager. A success takes one of two paths. When the
 * SDK is enabled and the handler is not yet ready, the work goes to
 * MediationManager.waitUntilAdReady with callbacks. Otherwise the handler is registered at once.
 * pendingRequests and loadedOnce come from the caller, so several listeners can share them: only
 * the first success calls onAdLoaded, and only the last outstanding request reports a failure, and
 * only when nothing has loaded. Show-time callbacks do nothing here.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS12
import android.content.Context
import app.reward.ReportSender
import app.reward.DelayHelper
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class InterstitialVideoListener(
    private val price: Double,
    private val handler: MBNewInterstitialHandler,
    private val context: Context,
    private val mintegralSsp: ZZS12,
    private val timeout: Int,
    private val adUnitId: String,
    private val paidEventCallback: (Double) -> Unit,
    private val loadedOnce: AtomicBoolean,
    private val adListener: CrackleAdListener,
    private val pendingRequests: AtomicInteger
) : NewInterstitialListener {
    override fun onAdClicked(ids: MBridgeIds?) {}
    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {}
    override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) {}
    override fun onAdShow(ids: MBridgeIds?) {}
    override fun onEndcardShow(ids: MBridgeIds?) {}
    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {}
    /**
     * A failed resource load clears the ZZS12 interstitial flag and the handler's video cache
     * before the shared count is touched.
     */
    override fun onResourceLoadFail(ids: MBridgeIds?, message: String?) {
        ZZS12.isInterstitialAdCalled.set(false)
        handler.clearVideoCache()

        // Example: with two requests, the first failure leaves the count at 1 and reports nothing.
        // The second brings it to 0 and, if neither request loaded, reports the SDK's message, or
        // an empty message when that is null.
        if (pendingRequests.decrementAndGet() == 0 && !loadedOnce.get()) {
            adListener.onAdFailedToLoad(AdsError(0, message ?: ""))
        }
    }

    override fun onResourceLoadSuccess(ids: MBridgeIds?) {
        // The ad carries only the price; width and height stay 0 for this full-screen format.
        val crackleAd = CrackleAd(price, 0, 0)

        if (MediationManager.isSdkEnabled && !handler.isReady) {
            // The return ends the method here, so the direct registration below runs only when the
            // SDK is disabled or the handler is already ready. The lambdas are passed in this
            // order: the readiness check, the registration using the expiration it receives, the
            // failure report, the success report and the cache cleanup.
            return MediationManager.waitUntilAdReady(
                ReportSender.append(mintegralSsp, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(mintegralSsp.getSdkVersion()).append("&av=1.2.4.0").toString(),
                if (this.timeout > 0) this.timeout else 55,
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
                    ZZS12.isInterstitialAdCalled.set(false)
                    handler.clearVideoCache()
                }
            )
        }

        // Expiration is timeout minutes, or 55 when timeout is 0 or negative; for example, 30
        // stays 30 and 0 becomes 55.
        MediationManager.addLoadedAd(
            context = this.context.applicationContext,
            sspName = this.mintegralSsp.getName(),
            adUnitType = AdFormat.I,
            adUnit = this.handler,
            expirationInMinutes = if (this.timeout > 0) this.timeout else 55,
            sanitizedAdUnit = this.adUnitId,
            crackleAd = crackleAd,
            interactionId = "",
        )
        DelayHelper.delay(this.price, 1000.0, this.paidEventCallback)
        // compareAndSet lets only the first listener to load report, so the caller hears
        // onAdLoaded once across all shared requests.
        if (this.loadedOnce.compareAndSet(false, true)) {
            this.adListener.onAdLoaded(this.price)
        }
    }

    override fun onShowFail(ids: MBridgeIds?, message: String?) {}
    override fun onVideoComplete(ids: MBridgeIds?) {}
}
