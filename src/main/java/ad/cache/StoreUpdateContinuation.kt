/*
 * Holds the state of a suspended SdkPreferences.saveInHouseApi call. On resume, it saves the
 * result and calls saveInHouseApi again with null as the first argument and itself as the
 * continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class StoreUpdateContinuation(
    val store: SdkPreferences,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(`result`: Result<Any?>): Any? {
        this.result = `result`.value
        // The sign bit marks a resumed call
        this.label = label.or(Int.MIN_VALUE)
        return store.saveInHouseApi(null, this)
    }
}
