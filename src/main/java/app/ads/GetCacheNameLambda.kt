/*
 * Performs the same mapping as GetAdNameLambda, from an AdSource to the result of its ssp's
 * getName().
 */
package app.ads

import ad.cache.AdSource

object GetCacheNameLambda : (AdSource) -> String {
    override fun invoke(adSource: AdSource) = adSource.ssp.getName()
}
