package ad.cache

/** Orders cached ads by eCPM, highest first (the shared cache, the lost and recycled ads). */
class CachedAdComparator : Comparator<CacheAd> {
    override fun compare(first: CacheAd, second: CacheAd): Int = second.crackleAd.eCpm.compareTo(first.crackleAd.eCpm)
}
