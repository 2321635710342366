/*
 * Tells the listener the splash ad loaded at the captured price.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class SplashLoadedNotifier(
    private val listener: CrackleAdListener,
    private val price: Double
) : () -> Unit {
    override fun invoke() {
        listener.onAdLoaded(price)
    }
}
