/*
 * When invoked, records an impression for the captured ad unit's b value, the cache entry and the
 * SSP's name.
 */
package app.ads

import ad.cache.AdStats
import android.content.Context
import tech.jalvalor.core_sdk.core.AdUnitInfo
import tech.jalvalor.core_sdk.core.InHouseInfo
import tech.jalvalor.core_sdk.ssp.SSP

class CacheAdLambda(
    val context: Context,
    val config: AdUnitInfo,
    val ssp: SSP,
    val cacheEntry: InHouseInfo,
) : () -> Unit {
    override fun invoke() {
        AdStats.recordImpression(config.b, cacheEntry, context, ssp.getName())
    }
}
