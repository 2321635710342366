/*
 * Passes the adapter's internal error to the listener when a bid never becomes usable.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import tech.jalvalor.core_sdk.listener.CrackleAdListener

internal class BidFailureNotifier(
    private val listener: CrackleAdListener,
    private val adapter: ZZS5
) : () -> Unit {
    override fun invoke() {
        listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
    }
}
