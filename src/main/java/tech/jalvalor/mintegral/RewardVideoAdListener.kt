/*
 * Wraps a CrackleAdListener for a bidding rewarded-video handler, forwarding clicks, displays,
 * dismissals and show failures while dropping load events. videoHandler is held as Any and cast to
 * MBBidRewardVideoHandler only on dismissal or show failure, and those casts throw if it is
 * another type.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import app.reward.ReportSender
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.MediationManager
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class RewardVideoAdListener(
    private val listener: CrackleAdListener,
    private val videoHandler: Any,
    private val impressionCallback: () -> Unit,
    private val adapter: ZZS5
) : CrackleAdListener {
    override fun onAdLoaded(price: Double) {
    }

    override fun onAdFailedToLoad(adsError: AdsError) {
    }

    override fun onAdClicked() = listener.onAdClicked()

    override fun onAdDismissed() {
        // Dismissal and show failure both clear ZZS5.isRewardedAdCalled and the video cache before
        // notifying the wrapped listener.
        ZZS5.isRewardedAdCalled.set(false)
        (videoHandler as MBBidRewardVideoHandler).clearVideoCache()
        listener.onAdDismissed()
    }

    override fun onAdDisplayed() {
        // The impression callback runs before onAdDisplayed.
        impressionCallback.invoke()
        listener.onAdDisplayed()
    }

    override fun onAdFailedToShow(adsError: AdsError) {
        ZZS5.isRewardedAdCalled.set(false)
        (videoHandler as MBBidRewardVideoHandler).clearVideoCache()
        listener.onAdFailedToShow(adsError)


        // The report message is built from the error's message.
        val err =
            "onShowFailRwdInRwdInt?${adsError.message}"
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
