/*
 * Records an impression for a cached app-open ad when invoked. The unit's b value, in-house info
 * and SSP come from the cached entry, and the context comes from the app-open ad.
 */
package app.ads

import ad.cache.AdStats
import ad.cache.CacheAd
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd

class AppOpenReportLambda(
    private val appOpenAd: CrackleAppOpenAd,
    private val cachedAd: CacheAd
) : () -> Unit {
    override fun invoke() {
        AdStats.recordImpression(
            cachedAd.adUnitInfo.b,
            cachedAd.inHouseInfo,
            appOpenAd.context,
            cachedAd.ssp,
        )
    }
}
