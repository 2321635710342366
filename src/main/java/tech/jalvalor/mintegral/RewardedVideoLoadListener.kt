/*
 * Handles the load result of a ZZS12 rewarded video request and registers the handler with
 * MediationManager as an R-format ad. It follows the interstitial listener's path. When the SDK is
 * enabled and the handler is not ready, MediationManager.waitUntilAdReady receives the
 * registration, failure, success and cleanup steps; otherwise the handler is registered at once.
 * pendingRequests and loadedOnce come from the caller, so only the first success calls onAdLoaded,
 * and only the last failing request reports a failure, and only when none has loaded. Click, show
 * and dismiss events are ignored here.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS12
import android.content.Context
import app.reward.ReportSender
import app.reward.DelayHelper
import com.mbridge.msdk.out.MBRewardVideoHandler
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class RewardedVideoLoadListener(
    private val handler: MBRewardVideoHandler,
    private val pendingRequests: AtomicInteger,
    private val loadedOnce: AtomicBoolean,
    private val adListener: CrackleAdListener,
    private val price: Double,
    private val context: Context,
    private val mintegralSsp: ZZS12,
    private val timeout: Int,
    private val adUnitId: String,
    private val paidEventCallback: (Double) -> Unit
) : CrackleAdListener {
    override fun onAdClicked() {}

    override fun onAdDismissed() {}

    override fun onAdDisplayed() {}

    override fun onAdFailedToLoad(adsError: AdsError) {
        // Clears the rewarded flag and the cached video before the shared count decides whether to
        // report.
        ZZS12.isRewardedAdCalled.set(false)
        handler.clearVideoCache()

        // Example: with three requests, after two failures the count is 1. When the third fails
        // the count reaches 0, and if nothing loaded, this adsError is passed on.
        if (pendingRequests.decrementAndGet() == 0 && !loadedOnce.get()) {
            adListener.onAdFailedToLoad(adsError)
        }
    }

    override fun onAdFailedToShow(adsError: AdsError) {}

    override fun onAdLoaded(bidPrice: Double) {
        // The ad carries the constructor's price and no size.
        val crackleAd = CrackleAd(price, 0, 0)

        if (MediationManager.isSdkEnabled && !handler.isReady) {
            // Returning here skips the direct registration below. On this path the expiration is
            // the value the registration lambda receives.
            return MediationManager.waitUntilAdReady(
                ReportSender.append(mintegralSsp, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(mintegralSsp.getSdkVersion()).append("&av=1.2.4.0").toString(),
                if (timeout > 0) timeout else 55,
                { handler.isReady },
                { sec ->
                    DelayHelper.delay(this.price, 1000.0, paidEventCallback)
                    MediationManager.addLoadedAd(
                        context = this.context.applicationContext,
                        sspName = this.mintegralSsp.getName(),
                        adUnitType = AdFormat.R,
                        adUnit = handler,
                        expirationInMinutes = sec,
                        sanitizedAdUnit = adUnitId,
                        crackleAd = crackleAd,
                        interactionId = ""
                    )
                },
                {
                    if (pendingRequests.decrementAndGet() == 0 && !loadedOnce.get()) {
                        adListener.onAdFailedToLoad(mintegralSsp.internalErrorMsg)
                    }
                },
                {
                    if (loadedOnce.compareAndSet(false, true)) {
                        adListener.onAdLoaded(this.price)
                    }
                },
                {
                    ZZS12.isRewardedAdCalled.set(false)
                    handler.clearVideoCache()
                }
            )
        }

        // Expiration is timeout minutes, or 55 if timeout is 0 or less.
        MediationManager.addLoadedAd(
            context = this.context.applicationContext,
            sspName = this.mintegralSsp.getName(),
            adUnitType = AdFormat.R,
            adUnit = handler,
            expirationInMinutes = if (this.timeout > 0) this.timeout else 55,
            sanitizedAdUnit = adUnitId,
            crackleAd = crackleAd,
            interactionId = ""
        )
        DelayHelper.delay(this.price, 1000.0, paidEventCallback)
        // Once any shared request has set loadedOnce, later successes still register their ads but
        // do not call onAdLoaded again.
        if (this.loadedOnce.compareAndSet(false, true)) {
            this.adListener.onAdLoaded(this.price)
        }
    }
}
