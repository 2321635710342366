package app.ads

import ad.cache.CacheAd
import callbacks.PaidEventCallback
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd

class InterstitialResultSetter(private val ad: CrackleInterstitialAd) : PaidEventCallback {
    override fun invoke(p1: Any?) {
        // A non-CacheAd or null argument throws here; otherwise the ad's cacheAd is replaced.
        val loadParams = p1 as CacheAd
        ad.cacheAd = loadParams
    }
}
