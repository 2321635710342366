/*
 * Starts coroutines through cancellable dispatch and turns a failure during that start into a
 * failed completion. b resumes an existing coroutine after interception; c first creates one from
 * a two-argument block and receiver bound to the completion. Both use a, which resumes the
 * completion with the failure and then rethrows it.
 */
package df;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.DispatchException;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class a_2 {
    /**
     * Unwraps one DispatchException layer, resumes the completion with that failure, then rethrows
     * the same throwable.
     */
    private static final void a(Continuation completion, Throwable cause) {
        Throwable e = cause;
        // Only one DispatchException layer is removed: a DispatchException wrapping an
        // IllegalStateException delivers the IllegalStateException.
        if (e instanceof DispatchException) {
            e = ((DispatchException) e).getCause();
        }
        completion.resumeWith(ResultKt.createFailure(e));
        // Rethrowing after resuming means the caller of b or c also sees the failure, not just the
        // completion.
        throw sneakyThrow(e);
    }

    public static final void b(Continuation coroutine, Continuation completion) {
        try {
            // Resuming the intercepted continuation with Unit starts the coroutine on its
            // dispatcher.
            Continuation intercepted = IntrinsicsKt.intercepted(coroutine);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
        } catch (Throwable t) {
            a(completion, t);
        }
    }

    public static final void c(Function2 block, Object receiver, Continuation completion) {
        try {
            // The completion becomes the new coroutine's completion, so it receives its result,
            // and it also receives any start failure through a.
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE);
        } catch (Throwable t) {
            a(completion, t);
        }
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any throwable, checked or not, leaves
        // unchanged; the return type lets callers write throw.
        throw (T) thrown;
    }
}
