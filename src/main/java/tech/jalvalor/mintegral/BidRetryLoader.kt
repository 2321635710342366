/*
 * Registers a rewarded bid ad once it becomes ready late. The paid callback goes to DelayHelper
 * before addLoadedAd, and the timeout passed in replaces the one known when the load started. The
 * handler itself is stored as the ad, with no placement id, under AdFormat.RI.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import android.content.Context
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import app.reward.DelayHelper

internal class BidRetryLoader(
    private val paidCallback: (Double) -> Unit,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val handler: MBBidRewardVideoHandler,
    private val adTag: String,
    private val ad: CrackleAd
) : (Int) -> Unit {
    override fun invoke(timeout: Int) {
        DelayHelper.delay(price, 1000.0, paidCallback)
        MediationManager.addLoadedAd(
            context.applicationContext, adapter.getName(),
            AdFormat.RI, handler, timeout, adTag, ad, ""
        )
    }
}
