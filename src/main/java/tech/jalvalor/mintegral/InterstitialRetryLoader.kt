/*
 * Invoked with a timeout, it gives the price and paid callback to DelayHelper, then registers the
 * interstitial handler as an AdFormat.I ad. The timeout and placementId go in the slots that the
 * banner listener uses for refresh time and class name. The tracking id is empty, so the ad is not
 * tied to an impression id.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS12
import android.content.Context
import app.reward.DelayHelper
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager

class InterstitialRetryLoader(
    private val paidEventCallback: (Double) -> Unit,
    private val price: Double,
    private val context: Context,
    private val ssp: ZZS12,
    private val handler: MBNewInterstitialHandler,
    private val placementId: String,
    private val ad: CrackleAd
) : (Int) -> Unit {
    override fun invoke(timeout: Int) {
        DelayHelper.delay(price, 1000.0, paidEventCallback)
        MediationManager.addLoadedAd(
            context.applicationContext,
            ssp.getName(),
            AdFormat.I,
            handler,
            timeout,
            placementId,
            ad,
            ""
        )
    }
}
