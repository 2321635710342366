/*
 * A scoped coroutine that hands its final state to the continuation e, converted with
 * recoverResult. It exposes e as its caller frame and gives no stack trace element of its own.
 */
package cf

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlinx.coroutines.recoverResult

internal open class z_2<in T>(
    context: CoroutineContext,
    @JvmField public val e: Continuation<T>
) : AbstractCoroutine<T>(context, true, true), CoroutineStackFrame {
    
    public final override val callerFrame: CoroutineStackFrame?
        get() = e as? CoroutineStackFrame

    final override fun getStackTraceElement(): StackTraceElement? = null
        
    override val isScopedCoroutine: Boolean
        get() = true
        
    /**
     * Completion goes through e's interceptor and can be cancelled, while afterResume resumes e
     * directly in the current thread.
     */
    override fun afterCompletion(state: Any?) {
        e.intercepted().resumeCancellableWith(state.recoverResult(e))
    }
    
    override fun afterResume(state: Any?) {
        e.resumeWith(state.recoverResult(e))
    }
    
    public open fun k1() = Unit
}
