/*
 * Picks a cached ad from AdCache.cachedAds for an ad unit, a bid floor and a requested format, and
 * returns the first match in list order or null. getAdFromCache first tries a strict match on both
 * a and b of the ad unit, then a looser match on a alone. getBannerAdFromCache calls it first and
 * only then falls back to ads whose ssp passes isNormalBannerCall. Every lookup also needs eCpm at
 * or above the floor and an expiry still in the future, and any thrown error is reported to
 * ErrorReporter and turns into null.
 */
package ad.cache

import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdUnitInfo

object AdCacheLookup {

    fun getAdFromCache(
        adUnitInfo: AdUnitInfo,
        bidFloor: Double,
        requestedAdFormat: AdFormat
    ): CacheAd? {
        return try {
            // First pass: match the ad unit's a and b, bid floor, expiry and requested format
            val matchedByFormat = AdCache.cachedAds.firstOrNull { cachedAd ->
                val matchAdUnitId =
                    cachedAd.adUnitInfo.a == adUnitInfo.a && cachedAd.adUnitInfo.b == adUnitInfo.b
                // The floor is inclusive: an ad with eCpm 1.5 passes a bid floor of 1.5.
                val matchBidFloor = cachedAd.crackleAd.eCpm >= bidFloor
                // Expiry is compared with wall-clock milliseconds, so an ad whose expiryTime
                // equals the current time already counts as expired.
                val isNotExpired = cachedAd.expiryTime > System.currentTimeMillis()
                val matchRequestFormat = matchesRequestedFormat(cachedAd, requestedAdFormat)

                matchAdUnitId && matchBidFloor && isNotExpired && matchRequestFormat
            }

            // Second pass: same checks, but only the ad unit's a has to match
            val result = if (matchedByFormat != null) {
                matchedByFormat
            } else {
                // This pass runs only when the strict pass found nothing, so any ad it returns has
                // the same a but a different b.
                AdCache.cachedAds.firstOrNull { cachedAd ->
                    val matchAdUnitId = cachedAd.adUnitInfo.a == adUnitInfo.a
                    val matchBidFloor = cachedAd.crackleAd.eCpm >= bidFloor
                    val isNotExpired = cachedAd.expiryTime > System.currentTimeMillis()
                    val matchRequestFormat = matchesRequestedFormat(cachedAd, requestedAdFormat)

                    matchAdUnitId && matchBidFloor && isNotExpired && matchRequestFormat
                }
            }
            result
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "getAdFromCacheList_EXCEPTION")
            null
        }
    }

    fun getBannerAdFromCache(
        adUnitInfo: AdUnitInfo,
        bidFloor: Double,
        adFormat: AdFormat,
        requestedAdFormat: AdFormat
    ): CacheAd? {
        return try {
            val bidCachedAd = getAdFromCache(adUnitInfo, bidFloor, requestedAdFormat)

            if (bidCachedAd != null) {
                return bidCachedAd
            } else {
                // This fallback ignores the requested format and compares the cached ad's a with
                // adFormat.a rather than with the ad unit's a.
                val bannerCachedAd = AdCache.cachedAds.firstOrNull { cachedAd ->
                    val isNormalBannerAdCall = isNormalBannerCall(cachedAd.ssp, adUnitInfo)
                    val matchAdUnitId = cachedAd.adUnitInfo.a == adFormat.a
                    val matchBidFloor = cachedAd.crackleAd.eCpm >= bidFloor
                    val isNotExpired = cachedAd.expiryTime > System.currentTimeMillis()

                    isNormalBannerAdCall && matchAdUnitId && matchBidFloor && isNotExpired
                }

                return bannerCachedAd
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "getBannerAdFromCacheList_EXCEPTION")
            null
        }
    }

    fun matchesRequestedFormat(cachedAd: CacheAd, requestedFormat: AdFormat): Boolean {
        // AB and AU need the cached format to be the same subtype with equal w and t. CB and CU
        // compare crackleAd width and height with w and h whatever the cached format is. Any other
        // requested format matches every ad.
        return when (requestedFormat) {
            is AdFormat.AB -> cachedAd.adFormat is AdFormat.AB && cachedAd.adFormat.w == requestedFormat.w && cachedAd.adFormat.t == requestedFormat.t
            is AdFormat.AU -> cachedAd.adFormat is AdFormat.AU && cachedAd.adFormat.w == requestedFormat.w && cachedAd.adFormat.t == requestedFormat.t
            is AdFormat.CB -> (cachedAd.crackleAd.width == requestedFormat.w && cachedAd.crackleAd.height == requestedFormat.h)
            is AdFormat.CU -> (cachedAd.crackleAd.width == requestedFormat.w && cachedAd.crackleAd.height == requestedFormat.h)
            else -> true
        }
    }

    fun isNormalBannerCall(sspName: String, adUnitInfo: AdUnitInfo): Boolean {
        return try {
            // Looks up the backing entry whose id equals sspName. When no entry has that id,
            // AdCache.config.o decides. An exception yields false, which keeps the ad out of the
            // banner fallback.
            adUnitInfo.q.backing.firstOrNull { ssp -> ssp.id == sspName }?.isBatchLoading
                ?: AdCache.config.o
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "isNormalBannerAdCallForBanner_EXCEPTION")
            false
        }
    }
}
