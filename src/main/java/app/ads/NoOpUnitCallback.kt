/*
 * Does nothing when invoked; the companion instance lets callers share one object.
 */
package app.ads

class NoOpUnitCallback : () -> Unit {
    override fun invoke() {}   // do nothing

    companion object {
        val instance = NoOpUnitCallback()
    }
}
