package app.ads

import ad.cache.AdSource

/** Maps an AdSource to its SSP name. */
object ProductNameMapper : (AdSource) -> String? {
    override fun invoke(adSource: AdSource): String? {
        // Returns the source's ssp name, the same mapping as NameSelector.
        return adSource.ssp.getName()
    }
}
