package ad.cache

import tech.jalvalor.core_sdk.core.AdRequestInfo
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.ssp.SSP

/** Prices the ad objects report to the host for an ad taken from the cache, and the loaders' waterfall floors. */
object PriceCalculator {
    /**
     * The cached ad's eCPM; an ad served against the host's bid price (sfp) clears it, so the
     * price is not below that bid price.
     */
    fun calculatePrice(cachedAd: CacheAd, bidPrice: Double): Double = maxOf(cachedAd.crackleAd.eCpm, bidPrice)

    /**
     * The loaders' sources, one per SSP in the order given, each with the floor its ad unit is
     * picked at: the highest of the caller's price and the unit floor (f). A waterfall pass of a
     * request (loadId set) also has to beat the valid in-app bid (as isBidValid) that stands beside it; the bid
     * pass itself (loadId "") is not held to the bid it replaces.
     */
    fun buildAdSources(
        listOfAdSource: List<SSP>,
        adUnitInfo: AdUnitInfo,
        loadId: String,
        inHouseAds: AdRequestInfo,
        adzPrice: Double
    ): List<AdSource> {
        val bidValid = inHouseAds.sspName.isNotEmpty() && inHouseAds.expiresAt > System.currentTimeMillis()
        val bidPrice = if (loadId.isNotEmpty() && bidValid) inHouseAds.price else 0.0
        val floor = maxOf(adzPrice, adUnitInfo.f, bidPrice)
        return listOfAdSource.map { AdSource(it, floor) }
    }
}
