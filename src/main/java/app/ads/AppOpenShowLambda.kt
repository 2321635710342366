/*
 * Shows a cached app-open ad through its SSP and, in the same call, schedules the next load for
 * that ad unit, then drops the ad's cached reference.
 */
package app.ads

import ad.cache.AdRequestTracker
import android.app.Activity
import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.ssp.SSP

class AppOpenShowLambda(
    private val activity: Activity,
    private val appOpenAd: CrackleAppOpenAd,
) : (SSP, CacheAd) -> Unit {

    override fun invoke(ssp: SSP, cacheAd: CacheAd) {
        // scheduleLoad runs before showAppOpenAd because its result is an argument; it uses a
        // fresh request id, the current time and zeros for several numeric slots.
        ssp.showAppOpenAd(
            activity,
            cacheAd.ad,
            CrackleAppOpenAd.loader.scheduleLoad(
                cacheAd.ssp,
                activity,
                cacheAd.adUnitInfo,
                AdRequestTracker.newRequestId(),
                appOpenAd.listener,
                appOpenAd.bidPrice,
                true,
                UnitNoOpAction,
                0,
                0,
                0,
                AdRequestInfo(),
                false,
                cacheAd.ssp,
                0,
                System.currentTimeMillis(),
                cacheAd.inHouseInfo,
                false
            ),
            AppOpenReportLambda(appOpenAd, cacheAd),
            RevenueCallback(cacheAd),
            appOpenAd.adUnitInfo.at
        )
        // Cleared only after the ad has been handed to the SSP.
        appOpenAd.cachedAd = null
    }
}
