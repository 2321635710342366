// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task): a result or an
// error that arrives once; listeners run on the main thread, as the real default executor does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Completes once through finish; queued listeners then post to the main looper.
 */
public class Task<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<Runnable> pending = new ArrayList<>();

    synchronized void finish(T value, Exception error) {
        if (complete) {
            return;
        }
        complete = true;
        result = value;
        exception = error;
        for (Runnable r : pending) {
            MAIN.post(r);
        }
        pending.clear();
    }

    private synchronized Task<T> whenDone(Runnable r) {
        if (complete) {
            MAIN.post(r);
        } else {
            pending.add(r);
        }
        return this;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    /**
     * Unlike Google's Task, returns null while pending instead of throwing, and wraps a failure in
     * IllegalStateException, not RuntimeExecutionException.
     */
    public synchronized T getResult() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return whenDone(() -> {
            if (isSuccessful()) {
                listener.onSuccess(result);
            }
        });
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return whenDone(() -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return whenDone(() -> listener.onComplete(this));
    }
}
