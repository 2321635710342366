package app.ads

import ad.cache.Logger2

/**
 * Maps a Logger2 to its source's name. EMPTY is one shared instance.
 */
class NameExtractor : (Logger2) -> String {
    override fun invoke(logger: Logger2): String = logger.source.name

    companion object {
        val EMPTY = NameExtractor()
    }
}
