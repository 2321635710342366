/*
 * A reusable (Int) -> Unit function that ignores its argument.
 */
package ad.cache

internal object IntNoOpLambda : (Int) -> Unit {
    override fun invoke(p1: Int) {
        p1
    }
}
