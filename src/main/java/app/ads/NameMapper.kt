/*
 * Function object that turns an AdSource into its SSP's name.
 */
package app.ads

import ad.cache.AdSource

object NameMapper : (AdSource) -> String {
    override fun invoke(source: AdSource): String {
        return source.ssp.getName()
    }
}
