/*
 * Shows a cached interstitial through the SSP passed in, then clears the interstitial's cachedAd.
 */
package app.ads

import ad.cache.AdRequestTracker
import android.app.Activity
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd
import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.ssp.SSP
import ad.cache.CacheAd

class ShowInterstitialLambda(
    private val activity: Activity,
    private val interstitialAd: CrackleInterstitialAd
) : (SSP, CacheAd) -> Unit {
    override fun invoke(ssp: SSP, ad: CacheAd) {
        // loadFullscreenAd runs before showInterstitialAd, with a new request id and the current
        // time, and its result becomes the third argument. The next two arguments wrap the
        // interstitial and the cache entry.
        ssp.showInterstitialAd(
            activity,
            ad.ad,
            InterstitialAdLoader.loadFullscreenAd(
                ad.ssp, activity, ad.adUnitInfo, AdRequestTracker.newRequestId(),
                interstitialAd.listener, interstitialAd.bidPrice, true, NoOpUnitCallback.instance, 0, 0,
                0, AdRequestInfo(), false, ad.ssp, 0, System.currentTimeMillis(), ad.inHouseInfo, false
            ),
            InterstitialCacheLambda(interstitialAd, ad),
            PriceRevenueReporter(ad), interstitialAd.adUnitInfo.at
        )
        // This runs after showInterstitialAd returns, so later reads of cachedAd see null instead
        // of the entry just handed to the SSP.
        interstitialAd.cachedAd = null
    }
}
