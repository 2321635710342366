/*
 * Records revenue for a cached ad, using the received value plus the entry's b and SSP.
 */
package app.ads

import ad.cache.AdStats
import ad.cache.CacheAd

class CacheEntryPriceLambda(val cacheEntry: CacheAd) : (Double) -> Unit {
    override fun invoke(value: Double) {
        AdStats.recordRevenue(value, cacheEntry.adUnitInfo.b, cacheEntry.ssp)
    }
}
