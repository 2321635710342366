/*
 * Shows a cached rewarded interstitial through the given SSP. It builds a listener wrapper from
 * the cached ad's fields and from the owning ad's listeners and bid price. It then hands the
 * vendor ad, that wrapper, and the reward, load-task and revenue callbacks to
 * showRewardedInterstitialAd. Finally it clears the owning ad's loadedAd.
 */
package app.ads

import ad.cache.AdRequestTracker
import android.app.Activity
import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleRewardedInterstitialAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.ssp.SSP

/** Shows the cached rewarded interstitial via the SSP. */
class RewardedInterstitialShower(
    val activity: Activity,
    val ad: CrackleRewardedInterstitialAd
) : (SSP, CacheAd) -> Unit {
    override fun invoke(sspListener: SSP, cacheAd: CacheAd): Unit {
        val context = activity
        val vendor = cacheAd.ad
        val sspName = cacheAd.ssp
        val adUnitInfo = cacheAd.adUnitInfo
        // A new request id is created for this show, and the wrapper's start time is taken at this
        // moment.
        val requestId = AdRequestTracker.newRequestId()
        val adListener = this.ad.adListener
        val rewardListener = this.ad.rewardListener
        val bidPrice = this.ad.bidPrice
        val noOpAction = NoOpCallback2.EMPTY
        val adRequestInfo = AdRequestInfo()
        val rewardInfo = cacheAd.inHouseInfo
        // The literal zeros, false flags, empty AdRequestInfo and NoOpCallback2.EMPTY mean the
        // wrapper carries no load-sequence position from an earlier request.
        val itAdWrapper = RewardedInterstitialLoader.createAdListener(
            sspName, context, adUnitInfo, requestId, adListener, rewardListener, bidPrice,
            true, noOpAction, 0, 0, 0, adRequestInfo, false,
            cacheAd.ssp, 0, System.currentTimeMillis(), rewardInfo, false
        )
        sspListener.showRewardedInterstitialAd(
            context, vendor, itAdWrapper,
            UserRewardDispatcher(this.ad.rewardListener),
            RewardedInterstitialLoadTask(this.ad, cacheAd),
            PriceRevenueReporter(cacheAd), this.ad.adUnit.at
        )
        // loadedAd is cleared only after the show call returns, so this object no longer holds
        // that loaded ad.
        this.ad.loadedAd = null
        return Unit
    }
}
