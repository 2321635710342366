/*
 * A second singleton no-argument function whose invoke does nothing, matching EmptyLambda.
 */
package app.ads

object NoOpLambda : () -> Unit {
    override fun invoke() {}
}
