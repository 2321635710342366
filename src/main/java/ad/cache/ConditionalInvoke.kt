/*
 * Wraps a one-argument callback that on each call checks condition and runs either action with the
 * stored value or fallback; the argument passed to invoke is not used.
 */
package ad.cache

import kotlin.jvm.internal.Lambda

internal class ConditionalInvoke(
    private val condition: () -> Boolean,
    private val action: (Int) -> Any?,
    private val value: Int,
    private val fallback: () -> Any?
) : Lambda<Unit>(1), (Int) -> Unit {

    override fun invoke(p: Int) {
        if (condition.invoke()) {
            action.invoke(value)
        } else {
            fallback.invoke()
        }
    }
}
