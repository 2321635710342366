package timer

import android.os.Handler
import android.os.Looper

/** A task that runs on the main looper through [handler]; its owner posts [runnable] and removes it to stop. */
abstract class PeriodicTask {
    val handler = Handler(Looper.getMainLooper())
    abstract val runnable: Runnable
}
