/*
 * Supplies a () -> Unit callback whose invoke does nothing.
 */
package app.ads

/** No-op callback. */
object UnitNoOpAction : () -> Unit {
    override fun invoke(): Unit {
        return Unit
    }
}
