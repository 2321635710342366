/*
 * Acts as the resume point for a suspended SdkPreferences.load call: on resume it keeps the
 * result, sets the top bit of resumeState without clearing its lower bits, and re-enters load with
 * this continuation as its second argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ad.cache

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class LoadContinuation(private val repository: SdkPreferences, completion: Continuation<Any?>) :
    ContinuationImpl(completion)  {
        var savedValue: Any? = null
        var appContext: Context? = null
        var result: Any? = null
        var resumeState: Int = 0

        override fun invokeSuspend(result: Result<Any?>): Any? {
            this.result = result
            this.resumeState = this.resumeState or Integer.MIN_VALUE
            return repository.load(null, this)
        }
}
