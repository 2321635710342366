/*
 * Provides three Handlers: one on the main looper and two on separate background HandlerThreads
 * started in the constructor. Work posted to one background handler runs in order on its own
 * thread, independent of the other.
 */
package ads.mediation;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class AppExecutors {
    public final Handler ioHandler;
    public final Handler mainHandler;
    public final Handler controllerHandler;

    public static AppExecutors getInstance() {
        return InstanceHolder.getInstance();
    }

    public AppExecutors() {
        HandlerThread handlerThread1 = new HandlerThread("com.example.prilaren");
        handlerThread1.start();
        ioHandler = new Handler(handlerThread1.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        HandlerThread handlerThread2 = new HandlerThread("com.example.prilaren.controller");
        handlerThread2.start();
        controllerHandler = new Handler(handlerThread2.getLooper());
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Handler getIoHandler() {
        return ioHandler;
    }

    /**
     * The nested holder creates the shared instance when the holder class is first used, so the
     * first getInstance call starts both threads.
     */
    public static abstract class InstanceHolder {
        public static final AppExecutors instance = new AppExecutors();

        public static AppExecutors getInstance() {
            return instance;
        }
    }

}
