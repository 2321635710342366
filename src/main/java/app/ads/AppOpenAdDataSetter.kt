package app.ads

import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd

/** Assigns the CacheAd to the CrackleAppOpenAd. */
class AppOpenAdDataSetter(
    val ad: CrackleAppOpenAd
) : (CacheAd) -> Unit {
    override fun invoke(cacheAd: CacheAd): Unit {
        // Replaces whatever cachedAd held before; nothing else is changed.
        ad.cachedAd = cacheAd
        return Unit
    }
}
