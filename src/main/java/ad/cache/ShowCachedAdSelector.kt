package ad.cache

import android.app.Activity
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * AdCacheManager.showFullScreenAd with no ad held: the best cached ad of the unit leaves the cache
 * and its SSP shows it; with none (or its SSP gone) the listener hears of the failure and a new
 * ad is loaded.
 */
class ShowCachedAdSelector(
    private val adUnitInfo: AdUnitInfo,
    private val activity: Activity,
    private val floorPrice: Double,
    private val listener: CrackleAdListener?,
    private val loadAndCacheAd: () -> Unit,
    private val function: (SSP, CacheAd) -> Unit
) : (Int, List<CacheAd>?) -> Unit {
    override fun invoke(adCount: Int, cachedAds: List<CacheAd>?) {
        val cachedAd = cachedAds?.firstOrNull()
        val ssp = cachedAd?.let { AdCache.initializedSsps[it.ssp] }
        if (cachedAd != null && ssp != null) {
            AdCache.cachedAds.remove(cachedAd)
            function(ssp, cachedAd)
        } else {
            listener?.onAdFailedToShow(AdErrors.noFill)
            loadAndCacheAd()
        }
    }
}
