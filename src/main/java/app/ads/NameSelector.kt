package app.ads

import ad.cache.AdSource

/** Maps an AdSource to its SSP name. */
object NameSelector : (AdSource) -> String? {
    override fun invoke(adSource: AdSource): String? {
        // Returns the source's ssp name, the same mapping as ProductNameMapper.
        return adSource.ssp.getName()
    }
}
