package app.ads

import ad.cache.AdCacheManager
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd

/**
 * Hands an interstitial to AdCacheManager. Price, unit info and listener are read from the ad
 * when this runs, not when it is built.
 */
internal class InterstitialLoadAction(
    private val interstitialAd: CrackleInterstitialAd,
    private val adUnitId: String,
) : () -> Unit {
    override fun invoke() {
        AdCacheManager.loadFullScreenAd(
            floorPrice = interstitialAd.bidPrice,
            adRequestId = adUnitId,
            loadAndCacheAd = InterstitialLoadAndCacheRef(interstitialAd),
            loadAndReturnAd = LoadAndReturnAdRef(interstitialAd),
            function = InterstitialResultSetter(interstitialAd),
            adUnitInfo = interstitialAd.adUnitInfo,
            crackleAdListener = interstitialAd.listener,
        )
    }
}
