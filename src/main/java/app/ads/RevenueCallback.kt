package app.ads

import ad.cache.AdStats
import ad.cache.CacheAd

internal class RevenueCallback(private val holder: CacheAd): (Double) -> Unit {
    /**
     * The unit id and SSP are read from the holder each time a paid event fires.
     */
    override fun invoke(adValue: Double) {
        AdStats.recordRevenue(adValue, holder.adUnitInfo.b, holder.ssp);
    }
}
