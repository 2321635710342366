/*
 * Receives Mintegral interstitial load callbacks and forwards the outcome to the mediation layer.
 * A load failure resets the shared ZZS5.isInterstitialAdCalled flag, clears the handler's video
 * cache and reports an error. A load success registers the handler with MediationManager at once,
 * or, when the SDK is enabled and the bid is not yet ready, passes registration to
 * MediationManager.waitUntilAdReady as callbacks. Other events do nothing.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import android.content.Context
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import app.reward.DelayHelper
import app.reward.ReportSender

/**
 * One instance carries the price, handler and adapter for a single load; price feeds the
 * CrackleAd, the paid-event delay and onAdLoaded.
 */
class InterstitialAdListener(
    private val price: Double,
    private val mbBidHandler: MBBidNewInterstitialHandler,
    private val context: Context,
    private val mintegralAdapter: ZZS5,
    private val refreshTime: Int,
    private val className: String,
    private val paidEventCallback: (Double) -> Unit,
    private val crackleAdListener: CrackleAdListener
) : NewInterstitialListener {

    override fun onResourceLoadFail(mBridgeIds: MBridgeIds, errorMessage: String?) {
        // This is the same flag reset that the cleanup callback in onResourceLoadSuccess performs.
        ZZS5.isInterstitialAdCalled.set(false)
        mbBidHandler.clearVideoCache()
        // A null message becomes empty text, and the error code is always 0.
        crackleAdListener.onAdFailedToLoad(
            tech.jalvalor.core_sdk.AdsError(
                0,
                errorMessage ?: ""
            )
        )
    }

    override fun onVideoComplete(mBridgeIds: MBridgeIds) {
        // No implementation needed
    }

    override fun onEndcardShow(mBridgeIds: MBridgeIds) {
        // No implementation needed
    }

    override fun onAdClose(mBridgeIds: MBridgeIds, rewardInfo: RewardInfo) {
        // No implementation needed
    }

    override fun onLoadCampaignSuccess(mBridgeIds: MBridgeIds) {
        // No implementation needed
    }

    override fun onAdCloseWithNIReward(mBridgeIds: MBridgeIds, rewardInfo: RewardInfo) {
        // No implementation needed
    }

    override fun onShowFail(mBridgeIds: MBridgeIds, errorMessage: String?) {
        // No implementation needed
    }

    override fun onAdShow(mBridgeIds: MBridgeIds) {
        // No implementation needed
    }

    override fun onAdClicked(mBridgeIds: MBridgeIds) {
        // No implementation needed
    }

    override fun onResourceLoadSuccess(mBridgeIds: MBridgeIds) {
        // It is built once, so both registration paths pass the same object.
        val crackleAd = tech.jalvalor.core_sdk.CrackleAd(price, 0, 0)

        // Only this combination defers; with the SDK disabled or the bid already ready, the direct
        // path below runs.
        if (MediationManager.isSdkEnabled && !mbBidHandler.isBidReady) {
            // refreshTime falls back to 55 when it is zero or negative (0 gives 55, 30 gives 30),
            // and the predicate lambda rereads isBidReady on every call.
            MediationManager.waitUntilAdReady(
                ReportSender.append(mintegralAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
                    .append(mintegralAdapter.getSdkVersion()).append("&av=1.2.4.0").toString(),
                refreshTime.takeIf { it > 0 } ?: 55,
                { mbBidHandler.isBidReady },
                { refresh ->
                    DelayHelper.delay(
                        price,
                        1000.0,
                        paidEventCallback
                    )
                    MediationManager.addLoadedAd(
                        context.applicationContext,
                        mintegralAdapter.getName(),
                        tech.jalvalor.core_sdk.core.AdFormat.I,
                        mbBidHandler,
                        refresh,
                        className,
                        crackleAd,
                        ""
                    )
                },
                {
                    // The deferred failure path reports the adapter's internal error message, not
                    // an AdsError.
                    crackleAdListener.onAdFailedToLoad(mintegralAdapter.getInternalErrorMsg())
                },
                {
                    crackleAdListener.onAdLoaded(price)
                },
                {
                    // The cleanup mirrors onResourceLoadFail.
                    ZZS5.isInterstitialAdCalled.set(false)
                    mbBidHandler.clearVideoCache()
                }
            )
            // Returning keeps the direct path from registering the handler and calling onAdLoaded
            // a second time.
            return
        }

        // The direct path uses the same fallback of 55 for refreshTime.
        MediationManager.addLoadedAd(
            context.applicationContext,
            mintegralAdapter.getName(),
            tech.jalvalor.core_sdk.core.AdFormat.I,
            mbBidHandler,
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

}
