/*
 * Wraps a CrackleAdListener around a rewarded bid handler and adds readiness handling on top of
 * the outer listener's load callbacks.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import android.content.Context
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import app.reward.DelayHelper
import app.reward.ReportSender

/**
 * Only the load callbacks do work, and display, dismiss, show-failure and click events are dropped
 * here.
 */
internal class RewardedBidListener(
    private val handler: MBBidRewardVideoHandler,
    private val listener: CrackleAdListener,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val timeout: Int,
    private val adTag: String,
    private val paidCallback: (Double) -> Unit,
) : CrackleAdListener {
    /**
     * The price passed in is ignored; the constructor's price is used for the ad, the paid
     * callback and the listener.
     */
    override fun onAdLoaded(loadedPrice: Double) {
        val ad = CrackleAd(price, 0, 0)
        // With the SDK disabled, the bid is stored without checking isBidReady.
        if (!MediationManager.isSdkEnabled || handler.isBidReady) {
            MediationManager.addLoadedAd(
                context.applicationContext,
                adapter.getName(),
                AdFormat.RI,
                handler,
                if (timeout > 0) timeout else 55, adTag,
                ad, ""
            )
            DelayHelper.delay(price, 1000.0, paidCallback)
            listener.onAdLoaded(price)
        } else {
            // The bid is not ready yet: let the mediation manager wait for it
            MediationManager.waitUntilAdReady(
                ReportSender.append(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(adapter.getSdkVersion()).append("&av=1.2.4.0").toString(),
                if (timeout > 0) timeout else 55,
                IsBidReadyCheck(handler),
                BidRetryLoader(paidCallback, price, context, adapter, handler, adTag, ad),
                BidFailureNotifier(listener, adapter),
                BidLoadedNotifier(listener, price),
                BidCacheCleaner(handler)
            )
        }
    }

    /**
     * The flag is cleared and the cache emptied before the failure is passed on unchanged.
     */
    override fun onAdFailedToLoad(adsError: AdsError) {
        ZZS5.isRewardedAdCalled.set(false)
        handler.clearVideoCache()
        listener.onAdFailedToLoad(adsError)
    }

    override fun onAdDisplayed() {}
    override fun onAdDismissed() {}
    override fun onAdFailedToShow(adsError: AdsError) {}
    override fun onAdClicked() {}
}
