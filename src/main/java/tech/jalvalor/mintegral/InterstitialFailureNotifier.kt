/*
 * Counts down a shared counter and reports the internal error only at zero with nothing loaded.
 * For example, from 2 the first call is silent and the second fails.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS12
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class InterstitialFailureNotifier(
    private val remaining: AtomicInteger,
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val ssp: ZZS12
) : () -> Unit {
    override fun invoke() {
        if (remaining.decrementAndGet() == 0 && !loaded.get())
            listener.onAdFailedToLoad(ssp.internalErrorMsg)
    }
}
