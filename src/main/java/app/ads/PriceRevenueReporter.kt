package app.ads

import ad.cache.AdStats
import ad.cache.CacheAd

/**
 * Reports a received price for the cached ad to AdStats.recordRevenue.
 */
class PriceRevenueReporter(
    val cacheAd: CacheAd
) : (Double) -> Unit {
    override fun invoke(price: Double): Unit {
        // The price comes from the caller; the unit id and ssp come from the captured cached ad.
        AdStats.recordRevenue(
            price,
            cacheAd.adUnitInfo.b,
            cacheAd.ssp
        )
        return Unit
    }
}
