/*
 * Maps an AdSource to the name returned by its ssp's getName().
 */
package app.ads

import ad.cache.AdSource

object GetAdNameLambda : (AdSource) -> String {
    override fun invoke(adSource: AdSource) = adSource.ssp.getName()
}
