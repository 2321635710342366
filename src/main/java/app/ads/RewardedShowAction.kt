package app.ads

import android.app.Activity

import ad.cache.CacheAd

import tech.jalvalor.core_sdk.ads.CrackleRewardedAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.ssp.SSP

internal class RewardedShowAction(
    private val activity: Activity,
    private val ad: CrackleRewardedAd,
) : (SSP, CacheAd) -> Unit {
    /**
     * Builds a fresh request for the cached ad, using the current time as its unit ID, then shows
     * the stored ad through the SSP.
     */
    override fun invoke(ssp: SSP, cacheAd: CacheAd) {
        val stored = cacheAd.crackleAd
        // Always marked as bidding, try 0, showAd false and not a partner app, whatever the
        // original request was.
        val newRequest = RewardedAdLoader.startAdRequest(
            ssp = cacheAd.ssp,
            context = activity,
            adUnitInfo = cacheAd.adUnitInfo,
            adUnitId = System.currentTimeMillis().toString(),
            adListener = ad.adListener,
            rewardUserListener = ad.rewardListener,
            bidPrice = ad.bidPrice,
            isBidding = true,
            onAdImpression = RewardedImpressionAction,
            adSize = 0,
            maxHeight = 0,
            fbHeight = 0,
            adData = AdRequestInfo(),
            showAd = false,
            plmtId = cacheAd.ssp,
            try_ = 0,
            startTime = System.currentTimeMillis(),
            inHouseInfoCurrent = cacheAd.inHouseInfo,
            isPartnerApp = false,
        )
        val rewardListener = ad.rewardListener
        ssp.showRewardedAd(
            activity,
            stored,
            newRequest,
            UserRewardCallback(rewardListener),
            ReportLoadAction(ad, cacheAd),
            AdTask(cacheAd),
            ad.adConfig.getAt(),
        )
        // The loaded ad is cleared right after the show call returns, whatever its outcome.
        ad.loadedAd = null
    }
}
