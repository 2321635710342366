package app.ads

import ad.cache.AdSource

/**
 * Maps an AdSource to its SSP's name. EMPTY is one shared instance.
 */
class NameExtractor : (AdSource) -> String {
    override fun invoke(source: AdSource): String = source.ssp.getName()

    companion object {
        val EMPTY = NameExtractor()
    }
}
