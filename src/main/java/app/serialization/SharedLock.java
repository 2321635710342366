/*
 * Exposes one process-wide lock object through a static getter for callers to synchronize on.
 */
package app.serialization;

public abstract class SharedLock {

    private static final Object lock = new Object();

    public static final Object getLock() {
        return lock;
    }
}
