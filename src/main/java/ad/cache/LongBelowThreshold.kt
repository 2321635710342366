/*
 * True only for values strictly below threshold.
 */
package ad.cache

class LongBelowThreshold(threshold: Long) : kotlin.jvm.functions.Function1<Long,Boolean> {
    private val threshold = threshold

    override fun invoke(value: Long): Boolean = value < threshold
}
