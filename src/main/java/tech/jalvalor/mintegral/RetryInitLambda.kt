/*
 * Ignores the Int argument and asks the adapter to retry initialization with the captured context
 * and appId.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.s5.ZZS5
import android.content.Context

class RetryInitLambda(
    private val adapter: ZZS5,
    private val context: Context,
    private val appId: String
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        adapter.retryInit(context, appId)
    }
}
