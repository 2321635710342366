/*
 * A singleton no-argument function whose invoke does nothing, so every caller shares one instance.
 */
package app.ads

object EmptyLambda : () -> Unit {
    override fun invoke() {}
}
