/*
 * Callback that does nothing; EMPTY is one shared instance to reuse.
 */
package app.ads

class NoOpCallback2 : () -> Unit {
    override fun invoke() {}

    companion object {
        val EMPTY = NoOpCallback2()
    }
}
