/*
 * Singleton no-argument callback whose invocation has no effect.
 */
package app.ads

object EmptyCallback : () -> Unit {
    override fun invoke() {}
}
