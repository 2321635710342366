/*
 * Handles a Mintegral bid response for a rewarded request and reports the outcome to an
 * InAppBidListener. A response is accepted only when it is non-null and its price, converted to
 * Double, is at least minPrice. In that case a win notice is sent and an AdRequestInfo carrying
 * the bare bid token and adUnitId is delivered. Rejected responses and onFailed both call
 * adapter.updateAdFormatCalled and report code -1.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import android.content.Context
import com.mbridge.msdk.mbbid.out.BidListennning
import com.mbridge.msdk.mbbid.out.BidLossCode
import com.mbridge.msdk.mbbid.out.BidResponsed
import app.reward.ReportSender
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.InAppBidListener
import tech.jalvalor.core_sdk.core.MediationManager

class RewardBidListener(
    private val adapter: ZZS5,
    private val adFormat: AdFormat,
    private val listener: InAppBidListener,
    private val minPrice: Double,
    private val context: Context,
    private val placementId: String,
    private val adUnitId: String,
) : BidListennning {
    override fun onFailed(msg: String?) {
        // The ad format is updated before the failure is reported, in both failure paths.
        adapter.updateAdFormatCalled(adFormat)
        listener.onBidFailed(AdsError(-1, msg ?: ""))
    }

    override fun onSuccessed(p0: BidResponsed?) {
        // The floor is inclusive. With minPrice 2.0, a price of 2.0 or 3.5 is accepted, while 1.5
        // or a null price yields null and a failure.
        val bidPriceNum = p0?.price?.toDouble()?.takeIf { it >= minPrice }
        if (p0 != null && bidPriceNum != null) {
            callSuccessFlow(p0, bidPriceNum, context, listener, adapter, placementId, adUnitId)
        } else {
            callFailedFlow(adapter, adFormat, context, p0, listener, minPrice)
        }
    }

    private fun callSuccessFlow(
        p0: BidResponsed,
        bidPriceNum: Double,
        context: Context,
        listener: InAppBidListener,
        adapter: ZZS5,
        placementId: String,
        adUnitId: String,
    ) {
        p0.sendWinNotice(context)
        listener.onBidLoaded(
            AdRequestInfo(
                bidPriceNum,
                // the bid stays valid for 50 minutes
                System.currentTimeMillis() + 50 * 60 * 1000,
                adapter.getName(),
                p0.bidToken,
                placementId,
                true,
                adUnitId
            )
        )
    }

    private fun callFailedFlow(
        adapter: ZZS5,
        adFormat: AdFormat,
        context: Context,
        p0: BidResponsed?,
        listener: InAppBidListener,
        minPrice: Double,
    ) {
        adapter.updateAdFormatCalled(adFormat)
        // This is skipped when p0 is null; otherwise the loss reason sent is bidPriceNotHighest.
        p0?.sendLossNotice(context, BidLossCode.bidPriceNotHighest())
        listener.onBidFailed(
            AdsError(
                -1,
                "Has no bid"
            )
        )

        // The report includes the response's string form, its price and the floor.
        val err =
            "p0=${p0}&price=${p0?.price}&c=$minPrice"
        val request: StringBuilder =
            ReportSender.append(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv=")
        ReportSender.send(
            adapter,
            request,
            "&av=1.2.4.0",
            MediationManager, err
        )
    }
}
