/*
 * Reports onAdLoaded at most once for each shared flag. compareAndSet lets only the first caller
 * that flips it from false to true notify.
 */
package tech.jalvalor.mintegral

import java.util.concurrent.atomic.AtomicBoolean
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class InterstitialSuccessNotifier(
    private val loaded: AtomicBoolean,
    private val listener: CrackleAdListener,
    private val price: Double
) : () -> Unit {
    override fun invoke() {
        if (loaded.compareAndSet(false, true)) listener.onAdLoaded(price)
    }
}
