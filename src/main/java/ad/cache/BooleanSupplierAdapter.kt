/*
 * Wraps a Boolean-returning lambda as a function object whose invoke just forwards to it.
 */
package ad.cache

class BooleanSupplierAdapter(val delegate: () -> Boolean) : () -> Boolean {
    override fun invoke(): Boolean {
        return delegate()
    }
}
