/*
 * When invoked, asks AdCacheManager.loadFullScreenAd to load for this app-open ad, passing its bid
 * price, unit info and listener plus three wrappers around the same ad.
 */
package app.ads

import ad.cache.AdCacheManager
import tech.jalvalor.core_sdk.ads.CrackleAppOpenAd

internal class AppOpenLoadCompletedAction(
    val ad: CrackleAppOpenAd,
    val adUnit: String,
): () -> Unit {
    override fun invoke() {
        AdCacheManager.loadFullScreenAd(
            ad.bidPrice, adUnit,
            AppOpenLoadAndCacheRef(ad),
            AppOpenLoadAndReturnRef(ad),
            AppOpenAdDataSetter(ad),
            ad.adUnitInfo, ad.listener
        );
    }
}
