/*
 * Acts as the resume point for a suspended SdkPreferences.clear call: each resume stores the
 * result, sets the top bit of resumeState and calls clear again with this continuation, returning
 * that call's result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ClearContinuation(private val repository: SdkPreferences, completion: Continuation<Any?>) :
    ContinuationImpl(completion) {
        var savedRepository: SdkPreferences? = null
        var result: Any? = null
        var resumeState: Int = 0
        override fun invokeSuspend(result: Result<Any?>): Any? {
            this.result = result
            this.resumeState = this.resumeState or Integer.MIN_VALUE
            return repository.clear(null, this)
        }
}
