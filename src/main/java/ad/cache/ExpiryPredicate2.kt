/*
 * Tests whether a number is below maxAgeMillis minus elapsedMillis.
 */
package ad.cache

internal class ExpiryPredicate2(private val maxAgeMillis: Long, private val elapsedMillis: Long) :
    kotlin.jvm.functions.Function1<Any?, kotlin.Boolean> {
        override fun invoke(p1: Any?): kotlin.Boolean {
            // With a max of 60000 and 15000 elapsed, 30000 passes and 50000 fails; null or a
            // non-Number throws.
            return (p1 as Number).toLong() < maxAgeMillis - elapsedMillis
        }
}
