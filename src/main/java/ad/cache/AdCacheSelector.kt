/*
 * Takes a unit's cached ad count and list, then either serves the best ad, reports a load without
 * serving, or calls onCacheMiss. It implements Function2 so it can be handed over as a query
 * callback, with the constructor arguments kept in private fields. Both delivering branches run
 * only when AdReturnedCache.getAndSetIsAdReturned(cacheKey) returns false.
 */
package ad.cache

import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class AdCacheSelector(floorPrice: Double, cacheKey: String, onSuccess: () -> Unit, onCacheMiss: (String) -> Unit, onAdSelected: (CacheAd) -> Unit, adConfig: AdUnitInfo, listener: CrackleAdListener?) :
    Function2<Int, List<CacheAd>?, Unit> {
    private val adConfig = adConfig
    private val cacheKey = cacheKey
    private val floorPrice = floorPrice
    private val onSuccess = onSuccess
    private val onCacheMiss = onCacheMiss
    private val onAdSelected = onAdSelected
    private val listener = listener

    override fun invoke(adCount: Int, cachedAds: List<CacheAd>?) {
        // The best of the unit's cached ads (AdCacheManager.queryCachedAds keeps eCPM order).
        val cachedAd = cachedAds?.firstOrNull()
        // This is the bar a cached ad's eCpm must beat. It stays 0.0 unless config.g and
        // adConfig.bg hold and floorPrice is 0.0. Example: bh 0.2 and lossPrice 1.5 give 0.8 × 1.5
        // = 1.2.
        var averageEcpmPriceInHouse = 0.0
        if (AdCache.config.g && adConfig.bg && floorPrice == 0.0) {
            averageEcpmPriceInHouse = (1 - adConfig.bh) * (AdCache.adMeta.entries.find { it.adUnitId == adConfig.b }?.lossPrice ?: 0.0)
        }
        if (adConfig.ao != 0) {
            // Elvis binds tighter than <, so a missing ad compares as eCpm 0.0.
            if (averageEcpmPriceInHouse < cachedAd?.crackleAd?.eCpm ?: 0.0) {
                if (adCount < adConfig.ao && !AdCacheManager.checkAndMarkReturned(cacheKey)) {
                    onCacheMiss(cacheKey)
                    return
                }
                if (!AdReturnedCache.getAndSetIsAdReturned(cacheKey)) {
                    val adUnitId = adConfig.b
                    try {
                        // merge stores 1 the first time a unit is seen and adds 1 after that. This
                        // branch neither calls onAdSelected nor removes the ad from
                        // AdCache.cachedAds.
                        AdCacheManager.adUnitCounters.merge(adUnitId, 1) { a, b -> a + b }
                    } catch (e: Throwable) {
                        ErrorReporter.reportError(e.stackTraceToString(), "incrementCounter_EXCEPTION")
                    }
                    if (cachedAd != null) {
                        listener?.onAdLoaded(if (AdCache.config.z) PriceCalculator.calculatePrice(cachedAd, floorPrice) else 0.0)
                    } else {
                        listener?.onAdFailedToLoad(AdErrors.noFill)
                        ErrorReporter.reportError("Max Cache Size = ${adConfig.ao} & Ad Count = $adCount", "NO_FILL_EXCEPTION")
                    }
                }
                return
            }
        }
        if (cachedAd != null && averageEcpmPriceInHouse < cachedAd.crackleAd.eCpm) {
            // If the flag was already set, nothing happens, and onCacheMiss is not called either.
            if (!AdReturnedCache.getAndSetIsAdReturned(cacheKey)) {
                onAdSelected(cachedAd)
                AdCache.cachedAds.remove(cachedAd)
                listener?.onAdLoaded(if (AdCache.config.z) PriceCalculator.calculatePrice(cachedAd, floorPrice) else 0.0)
                if (AdCache.isRefreshable(adConfig)) {
                    onSuccess()
                }
            }
        } else {
            onCacheMiss(cacheKey)
        }
    }
}
