package ad.cache

/** An ad object's held cache entry while it has not expired (CacheAd.expiryTime); else null. */
object AdCacheValidator {
    fun validate(cachedAd: CacheAd?): CacheAd? =
        cachedAd?.takeIf { it.expiryTime > System.currentTimeMillis() }
}
