package df;

import app.coroutines.i_2;

import fe.f_2;

import oe.p_2;

import xe.a1_2;

import zd.h0_2;
import zd.r_2;
import zd.s_2;

public abstract class a_2 {
    /**
     * Unwraps one a1_2 layer, resumes the completion with that failure, then rethrows the same
     * throwable.
     */
    private static final void a(f_2 completion, Throwable cause) {
        Throwable e = cause;
        if (e instanceof a1_2) {
            e = ((a1_2) e).getCause();
        }
        completion.resumeWith(r_2.b(s_2.a(e)));
        // The rethrow comes after resumeWith, so both the completion and the caller see the error.
        throw sneakyThrow(e);
    }

    public static final void b(f_2 coroutine, f_2 completion) {
        try {
            // Any throwable from wrapping, intercepting or starting goes to a(), so it never
            // returns normally.
            f_2 intercepted = ge.b_2.c(coroutine);
            i_2.b(intercepted, r_2.b(h0_2.a));
        } catch (Throwable t) {
            a(completion, t);
        }
    }

    public static final void c(p_2 block, Object receiver, f_2 completion) {
        try {
            f_2 intercepted = ge.b_2.c(ge.b_2.a(block, receiver, completion));
            i_2.b(intercepted, r_2.b(h0_2.a));
        } catch (Throwable t) {
            a(completion, t);
        }
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
