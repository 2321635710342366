package tech.jalvalor.core_sdk.core

import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

/**
 * Central helper for background, main-thread and scheduled tasks.
 * Failures while submitting tasks are swallowed.
 */
@Keep
object TaskExecutor {

    /**
     * Number of available cores, 4 when it cannot be read or is not positive.
     */
    private val CORES: Int = runCatching { Runtime.getRuntime().availableProcessors() }
        .getOrElse { 4 }.takeIf { it > 0 } ?: 4

    /**
     * Background task executor for parallel execution of non-priority tasks.
     */
    private val backgroundExecutor: ExecutorService =
        Executors.newFixedThreadPool(min(8, CORES * 2))

    /**
     * Dedicated single-thread executor for user-data tasks, run in order.
     */
    private val userDataExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Scheduled thread pool used for delayed or periodic background operations.
     */
    internal val scheduler: ScheduledExecutorService =
        Executors.newScheduledThreadPool(min(8, CORES * 2))

    /**
     * Handler for main (UI) thread operations.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Executes [task] in the background executor thread pool.
     */
    @Keep
    fun runBackgroundTask(task: Runnable) {
        // submit keeps any exception from task inside the discarded Future, so runCatching only
        // catches rejection, such as after shutdownAll.
        runCatching {
            backgroundExecutor.submit(task)
        }
    }

    /**
     * Executes [task] in the background executor thread pool after [delay] milliseconds.
     */
    @Keep
    fun runBackgroundTaskWithDelay(task: Runnable, delay: Long) {
        // The scheduler thread only waits out the delay. The task itself runs on
        // backgroundExecutor, so a long task never holds a scheduler thread.
        runCatching {
            scheduler.schedule(Runnable {
                runCatching { backgroundExecutor.submit(task) }
            }, delay, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Executes [task] on the main (UI) thread.
     * If already on main thread, runs immediately, otherwise posts to main handler.
     */
    @Keep
    fun runOnMainThread(task: Runnable) {
        runCatching {
            // myLooper is null on threads without a looper, so the task is posted then.
            if (Looper.myLooper() == Looper.getMainLooper()) task.run()
            else mainHandler.post(task)
        }
    }

    /**
     * Executes [task] on the main thread after [timeDelay] milliseconds.
     */
    @Keep
    fun runOnMainThreadWithDelayed(task: Runnable, timeDelay: Long) {
        runCatching {
            // This always posts, even from the main thread, so the task never runs inside this
            // call.
            mainHandler.postDelayed(task, timeDelay)
        }
    }

    /**
     * Runs a repeating background task until a [condition] is met or [maxAttempts] is reached.
     *
     * @param initialDelay Delay before first execution.
     * @param period Interval between repeated attempts.
     * @param unit Time unit of delays and intervals.
     * @param maxAttempts Maximum number of executions.
     * @param condition Boolean lambda that returns true when task should be stopped.
     * @param task Task to run, given the current attempt number.
     * @param onComplete Optional callback invoked after completion.
     */
    @Keep
    fun runRepeatingTaskUntil(
        initialDelay: Long,
        period: Long,
        unit: TimeUnit,
        maxAttempts: Int,
        condition: () -> Boolean,
        task: (attempt: Int) -> Unit,
        onComplete: ((attempts: Int) -> Unit)? = null
    ): ScheduledFuture<*>? {
        var attempts = 0
        val future = AtomicReference<ScheduledFuture<*>?>(null)
        val done = AtomicBoolean(false)
        runCatching {
            // With a fixed delay the period is counted from the end of one run, so a slow task
            // stretches the interval. Runs never overlap, so attempts is changed by one tick at a
            // time.
            future.set(scheduler.scheduleWithFixedDelay({
                runCatching {
                    if (done.get()) {
                        future.get()?.cancel(false)
                        return@runCatching
                    }
                    // The check runs before the task. With maxAttempts 3 the task runs 3 times and
                    // the fourth tick cancels and reports 3. A condition true at the first tick,
                    // or maxAttempts of 0 or less, reports 0 with no task run.
                    if (condition() || attempts >= maxAttempts) {
                        done.set(true)
                        // Passing false lets the current tick finish, so onComplete still runs.
                        future.get()?.cancel(false)
                        onComplete?.invoke(attempts)
                    } else {
                        attempts++
                        task(attempts)
                    }
                }
            }, initialDelay, period, unit))
            if (done.get()) future.get()?.cancel(false)
        }
        // Null when scheduling was rejected.
        return future.get()
    }

    /**
     * Schedules a one-time delayed background task.
     *
     * @param task Task to run.
     * @param delay Delay amount.
     * @param unit Time unit of the delay.
     */
    @Keep
    fun runScheduledTask(task: Runnable, delay: Long, unit: TimeUnit) {
        runCatching {
            // Unlike runBackgroundTaskWithDelay, the task runs on a scheduler thread itself.
            scheduler.schedule(task, delay, unit)
        }
    }

    /**
     * Executes a task on the dedicated user data executor thread,
     * keeping such tasks in sequential order.
     *
     * @param task Task to run.
     */
    @Keep
    fun runUserDataTask(task: Runnable) {
        runCatching {
            userDataExecutor.submit(task)
        }
    }

    /**
     * Shuts down all internal executors and schedulers.
     */
    internal fun shutdownAll() {
        // shutdownNow drops queued tasks and interrupts running ones. The executors are never
        // recreated, so every later submit is rejected and swallowed.
        runCatching {
            backgroundExecutor.shutdownNow()
            userDataExecutor.shutdownNow()
            scheduler.shutdownNow()
        }
    }
}
