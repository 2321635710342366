package ad.cache

/** Prices the ad objects report to the host for an ad taken from the cache. */
object PriceCalculator {
    /**
     * The cached ad's eCPM; an ad served against the host's bid price (sfp) clears it, so the
     * price is not below that bid price.
     */
    fun calculatePrice(cachedAd: CacheAd, bidPrice: Double): Double = maxOf(cachedAd.crackleAd.eCpm, bidPrice)
}
