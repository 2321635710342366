/*
 * Reads the shared flag at each call, so it returns later changes too.
 */
package tech.jalvalor.mintegral

import java.util.concurrent.atomic.AtomicBoolean

internal class AtomicFlagReader(
    private val flag: AtomicBoolean
) : () -> Boolean {
    override fun invoke(): Boolean = flag.get()
}
