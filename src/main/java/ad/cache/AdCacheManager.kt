package ad.cache

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.TaskExecutor
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Lookups in the cache of full screen ads and bookkeeping of returned full screen ads.
 */
object AdCacheManager {

    /**
     * Keys are compared against a millisecond cutoff when purged, so each id is treated as a time.
     */
    private val fullScreenAdReturnedIdMap = ConcurrentHashMap<Long, Boolean>()

    val adUnitCounters = ConcurrentHashMap<String, Int>()

    fun decrementCounter(adUnitId: String): Int {
        return try {
            // Never drops below 0; an unknown ad unit yields 0 and is stored as 0.
            val count = adUnitCounters.compute(adUnitId) { _, v -> maxOf(0, (v ?: 0) - 1) } ?: 0
            count
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "decrementCounter_EXCEPTION")
            0
        }
    }

    fun removeExpiredReturnedIds() {
        try {
            val current = System.currentTimeMillis()
            // Example: a TTL of 30 minutes drops every id below now minus 1,800,000.
            val threshold = current - TimeUnit.MINUTES.toMillis(AdCache.config.ao.toLong())
            fullScreenAdReturnedIdMap.entries.removeAll {
                it.key < threshold
            }
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "IS_FULL_SCREEN_AD_EXCEPTION")
        }
    }

    /**
     * Looks up the cached ads for the ad unit at the given floor price and hands them
     * to a [AdCacheSelector].
     */
    fun loadFullScreenAd(
        floorPrice: Double,
        adRequestId: String,
        loadAndCacheAd: () -> Unit,
        loadAndReturnAd: (String) -> Unit,
        function: (CacheAd) -> Unit,
        adUnitInfo: AdUnitInfo,
        crackleAdListener: CrackleAdListener?
    ) {
        try {
            queryCachedAds(
                adUnitInfo,
                floorPrice,
                AdCacheSelector(
                    floorPrice,
                    adRequestId,
                    loadAndCacheAd,
                    loadAndReturnAd,
                    function,
                    adUnitInfo,
                    crackleAdListener
                )
            )
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "LOAD_AD_FULL_SCREEN_EXCEPTION")
            // Any failure during the lookup reaches the listener as no fill.
            crackleAdListener?.onAdFailedToLoad(AdErrors.noFill)
        }
    }

    /**
     * Shows the given cached ad with its SSP, or else looks up the cached ads
     * for the ad unit at the given floor price.
     */
    fun showFullScreenAd(
        activity: Activity,
        cachedAd: CacheAd?,
        adUnitInfo: AdUnitInfo,
        floorPrice: Double,
        crackleAdListener: CrackleAdListener?,
        loadAndCacheAd: () -> Unit,
        function: (SSP, CacheAd) -> Unit,
    ) {
        try {
            if (cachedAd != null) {
                val selectedSSP = AdCache.initializedSsps[cachedAd.ssp]
                if (selectedSSP != null) {
                    function(selectedSSP, cachedAd)
                } else {
                    // An ad whose SSP is not registered can't be shown, so the listener gets an
                    // internal error.
                    ErrorReporter.reportError("sspNotExist?sspName=${cachedAd.ssp}", "SHOW_AD_WITHOUT_CACHE_EXCEPTION")
                    crackleAdListener?.onAdFailedToShow(AdErrors.internalError)
                }
            } else {
                queryCachedAds(
                    adUnitInfo,
                    floorPrice,
                    ShowCachedAdSelector(
                        adUnitInfo,
                        activity,
                        floorPrice,
                        crackleAdListener,
                        loadAndCacheAd,
                        function
                    )
                )
            }
        } catch (e: Throwable) {
            // Failures here are only logged; the listener is not told.
            ErrorReporter.reportError(e.stackTraceToString(), "SHOW_AD_FULL_SCREEN_EXCEPTION")
        }
    }

    fun hasCachedAd(cachedAd: CacheAd?, adUnitInfo: AdUnitInfo, floorPrice: Double): Boolean {
        // A given cached ad counts as present without any expiry or floor check.
        if (cachedAd != null) {
            return true
        }
        return try {

            val isQueryingAdsRef = Ref.BooleanRef()

            // The check callback stores its answer in the ref, which stays false if it never sets
            // it.
            queryCachedAds(adUnitInfo, floorPrice, FlagSetter(adUnitInfo, isQueryingAdsRef))

            isQueryingAdsRef.element
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "AD_CACHE_LIST_EXCEPTION")
            false
        }
    }

    /**
     * Collects the cached, unexpired ads of the ad unit's type at or above the floor price,
     * preferring those of the same ad unit, and passes their count and a copy of them to [callback].
     */
    fun queryCachedAds(
        adUnitInfo: AdUnitInfo,
        floorPrice: Double,
        callback: (Int, List<CacheAd>?) -> Unit,
    ) {
        var delivered = false
        try {
            val selectedAdUnitCachedAds = mutableListOf<CacheAd>()

            val targetAdUnitType = adUnitInfo.a

            val cachedAds = AdCache.cachedAds

            // Filter ads by ad unit type, ad unit id, floor price and expiry
            for (cachedAd in cachedAds) {
                // First pass keeps only ads of this same ad unit; an ad expiring exactly now is
                // excluded.
                if (cachedAd.adUnitInfo.a == targetAdUnitType
                    && (cachedAd.adUnitInfo.b) == (adUnitInfo.b)
                    && cachedAd.crackleAd.eCpm >= floorPrice
                    && cachedAd.expiryTime > System.currentTimeMillis()
                ) {
                    selectedAdUnitCachedAds.add(cachedAd)
                }
            }

            // none found
            if ((selectedAdUnitCachedAds.isEmpty())) {
                // Filter ads by ad unit type, floor price and expiry
                for (cachedAd in cachedAds) {
                    // note ad unit id here is NOT used
                    if (cachedAd.adUnitInfo.a == targetAdUnitType
                        && cachedAd.crackleAd.eCpm >= floorPrice
                        && cachedAd.expiryTime > System.currentTimeMillis()
                    ) {
                        selectedAdUnitCachedAds.add(cachedAd)
                    }
                }
            }

            // The callback gets a copy, not the working list.
            val filteredAds = selectedAdUnitCachedAds.toList()

            val filteredAdsCount = selectedAdUnitCachedAds.size

            delivered = true
            callback(filteredAdsCount, filteredAds)
        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "AD_CACHE_LIST_EXCEPTION")
            // On a failure before the callback it still runs once, with count 0 and a null list.
            if (!delivered) callback(0, null)
        }
    }

    fun checkAndMarkReturned(str: String): Boolean {
        // Old ids are purged in the background on every call without holding up the check below.
        TaskExecutor.runBackgroundTask {
            removeExpiredReturnedIds()
        }
        try {

            /**
             * Check if the given full screen ad id has already been returned, and
             * if not, remember that it has been returned.
             */
            val idLong = str.toLongOrNull()

            if (idLong != null) {
                if (fullScreenAdReturnedIdMap.putIfAbsent(idLong, true) != null) {
                    return true
                }
            }

        } catch (e: Throwable) {
            ErrorReporter.reportError(e.stackTraceToString(), "IS_FULL_SCREEN_AD_OUT_EXCEPTION")
        }
        // Also returned when the check throws, after the error is logged.
        return false
    }

}
