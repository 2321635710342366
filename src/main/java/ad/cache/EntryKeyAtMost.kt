/*
 * Tests whether a map entry's numeric key, read as a Long, is at most threshold.
 */
package ad.cache

class EntryKeyAtMost(threshold: Long) : kotlin.jvm.functions.Function1<Map.Entry<*,*>,Boolean> {
    private val threshold = threshold

    override fun invoke(entry: Map.Entry<*,*>): Boolean = (entry.key as Number).toLong() <= threshold
}
