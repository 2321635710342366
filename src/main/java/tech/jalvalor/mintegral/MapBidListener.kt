/*
 * Receives a Mintegral bid response and turns it into a bid result for an InAppBidListener.
 * onSuccessed accepts only a non-null response whose price, as a Double, is at least minPrice. On
 * that path it sends a win notice and reports an AdRequestInfo whose payload is a two-item list of
 * bid token and ad format. Any other response, and onFailed as well, calls
 * adapter.updateAdFormatCalled before reporting a failure with code -1.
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

class MapBidListener(
    private val adapter: ZZS5,
    private val adFormat: AdFormat,
    private val listener: InAppBidListener,
    private val minPrice: Double,
    private val context: Context,
    private val placementId: String,
    private val entry: Map.Entry<AdFormat, String>
) : BidListennning {
    override fun onFailed(msg: String?) {
        adapter.updateAdFormatCalled(adFormat)
        listener.onBidFailed(AdsError(-1, msg ?: ""))
    }

    override fun onSuccessed(p0: BidResponsed?) {
        // The floor is inclusive. With minPrice 1.0, a price of 1.0 or 1.2 wins, while 0.8 or a
        // missing price leaves bidPriceNum null and takes the failed flow.
        val bidPriceNum = p0?.price?.toDouble()?.takeIf { it >= minPrice }
        if (p0 != null && bidPriceNum != null) {
            callSuccessFlow(
                p0,
                bidPriceNum,
                context,
                listener,
                adapter,
                adFormat,
                placementId,
                entry
            )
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
        adFormat: AdFormat,
        placementId: String,
        entry: Map.Entry<AdFormat, String>
    ) {
        // The win notice is sent before the bid is handed to the listener.
        p0.sendWinNotice(context)
        listener.onBidLoaded(
            AdRequestInfo(
                bidPriceNum,
                // the bid stays valid for 50 minutes
                System.currentTimeMillis() + 50 * 60 * 1000,
                adapter.getName(),
                listOf(p0.bidToken, adFormat),
                placementId,
                true,
                entry.value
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
        // A loss notice goes out only when a response exists, and it uses the not-highest-price
        // code.
        p0?.sendLossNotice(context, BidLossCode.bidPriceNotHighest())
        listener.onBidFailed(
            AdsError(
                -1,
                "Has no bid"
            )
        )

        // With no response the report reads p0=null&price=null&c= followed by minPrice.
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
