/*
 * Registers a splash ad that became ready late, keyed by handler and placement id under
 * AdFormat.RI. The paid callback goes to DelayHelper before addLoadedAd, and the manager's timeout
 * is used in place of the original one.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager
import app.reward.DelayHelper

internal class SplashRetryLoader(
    private val paidCallback: (Double) -> Unit,
    private val price: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val splashHandler: MBSplashHandler,
    private val placementId: String,
    private val adTag: String,
    private val ad: CrackleAd
) : (Int) -> Unit {
    override fun invoke(timeout: Int) {
        DelayHelper.delay(price, 1000.0, paidCallback)
        MediationManager.addLoadedAd(
            context.applicationContext, adapter.getName(),
            AdFormat.RI, listOf(splashHandler, placementId),
            timeout, adTag, ad, ""
        )
    }
}
