/*
 * Maps an AdSource to the name of its SSP.
 */
package app.ads

import ad.cache.AdSource

object NameOfAdSelector : (AdSource) -> String {
    override fun invoke(it: AdSource) = it.ssp.getName()
}
