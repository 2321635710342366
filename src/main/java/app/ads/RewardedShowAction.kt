/*
 * Shows a cached rewarded ad. It builds a fresh request for the cached ad's SSP through
 * RewardedAdLoader.startAdRequest, then passes that request, with reward, load and revenue
 * callbacks, to the given SSP's showRewardedAd. Finally it clears the ad's loaded slot.
 */
package app.ads

import ad.cache.AdRequestTracker
import android.app.Activity

import ad.cache.CacheAd

import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.ssp.SSP

internal class RewardedShowAction(
    private val activity: Activity,
    private val ad: CrackleRewardedAd,
) : (SSP, CacheAd) -> Unit {
    override fun invoke(ssp: SSP, cacheAd: CacheAd) {
        // The stored ad and the cache entry's SSP, unit and in-house info come from cacheAd, while
        // listeners and price come from the CrackleRewardedAd.
        val stored = cacheAd.ad
        // Always marked as bidding, attempt 0, not bid-only and without a retry schedule, whatever
        // the original request was.
        val newRequest = RewardedAdLoader.startAdRequest(
            cacheAd.ssp,
            activity,
            cacheAd.adUnitInfo,
            AdRequestTracker.newRequestId(),
            ad.adListener,
            ad.rewardListener,
            ad.bidPrice,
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
            false,
        )
        val rewardListener = ad.rewardListener
        ssp.showRewardedAd(
            activity,
            stored,
            newRequest,
            UserRewardDispatcher(rewardListener),
            ReportLoadAction(ad, cacheAd),
            PriceRevenueReporter(cacheAd),
            ad.adUnit.at,
        )
        // Cleared only after showRewardedAd returns, so loadedAd reads null from then on.
        ad.loadedAd = null
    }
}
