/*
 * Records each reported price as revenue against the cached ad's unit and SSP.
 */
package app.ads

import ad.cache.AdStats
import ad.cache.CacheAd

class PriceReporter(
    private val cacheAd: CacheAd
) : (Double) -> Unit {
    override fun invoke(price: Double) {
        AdStats.recordRevenue(price, cacheAd.adUnitInfo.b, cacheAd.ssp)
    }
}
