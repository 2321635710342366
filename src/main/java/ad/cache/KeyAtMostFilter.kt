/*
 * Map-entry predicate that is true when the numeric key is at most threshold.
 */
package ad.cache

class KeyAtMostFilter(val threshold: Long) : (MutableMap.MutableEntry<*, *>) -> Boolean {
    override fun invoke(item: MutableMap.MutableEntry<*, *>): Boolean = (item.key as Number).toLong() <= threshold
}
