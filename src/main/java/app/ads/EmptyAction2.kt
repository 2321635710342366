/*
 * A second shared no-op callback usable wherever a () -> Unit is required.
 */
package app.ads

object EmptyAction2 : () -> Unit {
    override fun invoke() {
    }
}
