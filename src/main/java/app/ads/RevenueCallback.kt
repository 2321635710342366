package app.ads

import ad.cache.AdStats
import ad.cache.AdUnitHolder

internal class RevenueCallback(private val holder: AdUnitHolder): (Double) -> Unit {
    /**
     * The unit id and ad unit are read from the holder each time a paid event fires.
     */
    override fun invoke(adValue: Double) {
        AdStats.recordRevenue(adValue, holder.adConfig.unitId, holder.adUnit);
    }
}
