package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import tech.jalvalor.core_sdk.listener.CrackleAdListener

class FailedToLoadLambda(
    private val listener: CrackleAdListener,
    private val adapter: ZZS5
) : () -> Unit {
    /**
     * The load failure always carries adapter.getInternalErrorMsg(), whatever caused it.
     */
    override fun invoke() = listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
}
