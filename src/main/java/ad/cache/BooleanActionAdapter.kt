/*
 * Wraps a Boolean-returning function so it can be passed as a Lambda.
 */
package ad.cache

import kotlin.jvm.internal.Lambda

class BooleanActionAdapter(val action: () -> Boolean) : Lambda<Boolean>(0), () -> Boolean {
    override fun invoke(): Boolean {
        return action()
    }
}
