/*
 * Matches map entries whose Long key is at most threshold, inclusive.
 */
package ad.cache

class KeyNotAfterFilter(private val threshold: Long) : (Map.Entry<Long, *>) -> Boolean {
    override operator fun invoke(entry: Map.Entry<Long, *>): Boolean = entry.key <= threshold
}
