/*
 * When invoked with a code, it schedules callback through DelayHelper and registers the splash as
 * a loaded app-open ad with MediationManager.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import android.content.Context
import com.mbridge.msdk.out.MBSplashHandler
import app.reward.DelayHelper
import tech.jalvalor.core_sdk.CrackleAd
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.MediationManager

class ShowAdLambda(
    private val callback: (Int) -> Unit,
    private val delay: Double,
    private val context: Context,
    private val adapter: ZZS5,
    private val handler: MBSplashHandler,
    private val placementId: Any,
    private val adUnitId: String,
    private val ad: CrackleAd
) : (Int) -> Unit {
    private fun showAd(code: Int) {
        // The callback is scheduled before the ad is registered. The registered payload is the
        // handler followed by placementId, in that order.
        DelayHelper.delay(delay, 1000.0, callback)
        MediationManager.addLoadedAd(
            context.applicationContext,
            adapter.name,
            AdFormat.AO,
            listOf(handler, placementId),
            code,
            adUnitId,
            ad,
            ""
        )
    }

    override fun invoke(code: Int) = showAd(code)
}
