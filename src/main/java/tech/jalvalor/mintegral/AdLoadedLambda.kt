/*
 * Forwards the captured price to listener.onAdLoaded each time it is invoked.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.listener.CrackleAdListener

class AdLoadedLambda(
    private val listener: CrackleAdListener,
    private val price: Double
) : () -> Unit {
    override fun invoke() = listener.onAdLoaded(price)
}
