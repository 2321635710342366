/*
 * Tests whether a map entry's key, read as a Number and widened to Long, is at most the threshold;
 * a key that is not a Number throws ClassCastException.
 */
package ad.cache

class KeyNotAfterPredicate(val threshold: Long) : (Map.Entry<*, *>) -> Boolean {
    override fun invoke(entry: Map.Entry<*, *>): Boolean {
        return (entry.key as Number).toLong() <= threshold
    }
}
