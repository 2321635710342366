/*
 * Callback that does nothing; EMPTY is one shared instance to reuse.
 */
package app.ads

class NoOpAction2 : () -> Unit {
    override fun invoke() {}

    companion object {
        val EMPTY = NoOpAction2()
    }
}
