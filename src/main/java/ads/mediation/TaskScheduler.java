/*
 * Runs a list of AdTask loads with at most maxConcurrency running at once, starting each task 200
 * ms later than the one before. A fair Semaphore gates dispatch; each task gets a
 * TaskCompletionListener that releases its permit, counts the completion and dispatches more work.
 * The first successful load sets cancelled and drops the queued tasks. When finishedCount reaches
 * activeCount with an empty queue, callback.onCancelled fires once per start. start resets all
 * state, so it must come before any enqueueTasks.
 */
package ads.mediation;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskScheduler {

  public final Queue<TaskScheduler.AdTask> pendingTasks = new ConcurrentLinkedQueue<>();
  public final AtomicBoolean cancelled = new AtomicBoolean(false);
  public final ExecutorService executor = Executors.newCachedThreadPool();
  public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  /**
   * Counts the tasks dispatched since reset and drives the stagger delay.
   */
  public final AtomicInteger startCount;
  public final long staggerMillis = 200;
  public final AtomicBoolean completed = new AtomicBoolean(false);
  /**
   * activeCount is the number of tasks accepted minus those dropped from the queue, not the number
   * running; completion is declared when finishedCount catches up to it.
   */
  public final AtomicInteger activeCount = new AtomicInteger(0);
  public final AtomicInteger finishedCount = new AtomicInteger(0);
  public final Semaphore concurrencyLimiter;

  public TaskCallback callback;

  public TaskScheduler(int maxConcurrency) {
    this.startCount = new AtomicInteger(0);
    // Fair mode grants permits in FIFO order; a maxConcurrency of 0 leaves no permits, so nothing
    // is ever dispatched.
    this.concurrencyLimiter = new Semaphore(maxConcurrency, true);
  }

  public void start(List tasks, TaskCallback callback) {
    this.callback = callback;
    // Reset runs before the empty check, so an empty list still reaches checkCompletion, and 0 ==
    // 0 fires onCancelled with "Task is empty".
    reset();

    if (tasks == null || tasks.isEmpty()) {
      checkCompletion(null, "Task is empty");
      return;
    }

    enqueueTasks(tasks);
  }

  public void enqueueTasks(List tasks) {
    if (tasks == null || tasks.isEmpty() || cancelled.get()) {
      return;
    }

    pendingTasks.addAll(tasks);
    // Counted before dispatch, so a task that finishes quickly cannot make the counts match too
    // early.
    activeCount.addAndGet(tasks.size());
    dispatchAvailable();
  }

  public final void reset() {
    completed.set(false);
    cancelled.set(false);
    startCount.set(0);
    pendingTasks.clear();
    activeCount.set(0);
    finishedCount.set(0);
  }

  public final void dispatchAvailable() {
    int availablePermits = concurrencyLimiter.availablePermits();
    for (int i = 0; i < availablePermits; i++) {
      if (!dispatchNext()) {
        break;
      }
    }
  }

  public final boolean dispatchNext() {
    if (cancelled.get() || pendingTasks.isEmpty()) {
      return false;
    }
    try {
      // May block if another thread took the permit after the snapshot; the permit is given back
      // by the listener or by the catch in runTask.
      concurrencyLimiter.acquire();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }

    TaskScheduler.AdTask task = pendingTasks.poll();
    if (task == null) {
      concurrencyLimiter.release();
      return false;
    }

    // each further task starts a little later than the previous one
    int index = startCount.getAndIncrement();
    // The index counts from reset, giving 0 ms, 200 ms and 400 ms; a later enqueueTasks keeps
    // going, so the fifth task waits 800 ms.
    long delay = index >= 1 ? index * staggerMillis : 0;

    Runnable runnable = () -> runTask(task);
    if (delay > 0) {
      // The scheduler thread only hands the task to the executor, so one slow task never holds up
      // later start times.
      scheduler.schedule(() -> executeTask(runnable), delay, TimeUnit.MILLISECONDS);
    } else {
      executor.execute(runnable);
    }
    return true;
  }

  private void executeTask(Runnable runnable) {
    executor.execute(runnable);
  }

  private void runTask(TaskScheduler.AdTask task) {
    try {
      // A new listener per task gives each task its own completedOnce guard.
      TaskCompletionListener completionListener = new TaskCompletionListener(callback, this::dispatchTasks);
      task.execute(completionListener);
    } catch (Throwable t) {
      AdLog.d2("Task execution error: " + t.getMessage());
      // Mirrors onFailed without calling the delegate: it frees the permit, counts the task and
      // refills the free slots.
      concurrencyLimiter.release();
      recordTaskCompletion(TaskScheduler.AdTask.getAdRequest(task), "Task execution error");
      dispatchTasks();
    }
  }

  public final void dispatchTasks() {
    if (cancelled.get()) {
      return;
    }
    int availablePermits = concurrencyLimiter.availablePermits();
    int pending = pendingTasks.size();
    // Bounded by the queue size so the loop makes no useless attempts.
    int dispatchCount = Math.min(availablePermits, pending);
    for (int i = 0; i < dispatchCount; i++) {
      if (!dispatchNext()) {
        break;
      }
    }
  }

  public final void recordTaskCompletion(AdControllerBase adRequest, String error) {
    finishedCount.incrementAndGet();
    int active = activeCount.get();
    int finished = finishedCount.get();
    if (active == finished) {
      checkCompletion(adRequest, error);
    }
  }

  public final void cancelPendingTasks(AdControllerBase adRequest) {
    int cancelledPending = pendingTasks.size();
    pendingTasks.clear();
    // Dropped tasks are taken out of activeCount, so the tasks still running can bring
    // finishedCount level with it.
    activeCount.addAndGet(-cancelledPending);
    int active = activeCount.get();
    int finished = finishedCount.get();
    if (active == finished) {
      checkCompletion(adRequest, "cancel Pending Tasks");
    }
  }

  public final synchronized void checkCompletion(AdControllerBase adRequest, String error) {
    int active = activeCount.get();
    int completedCount = finishedCount.get();
    int pending = pendingTasks.size();
    AdLog.d2("Checking completion - Active: " + active + ", Completed: " + completedCount + ", Queue: " + pending);
    if (active == completedCount &&
        pendingTasks.isEmpty() &&
        !completed.getAndSet(true)) {
      AdLog.d2("All tasks completed, triggering callback");
      // For example, with one permit and tasks A, B and C, A loads: B and C are dropped,
      // activeCount becomes 1 and finishedCount becomes 1, so onCancelled(A, null) fires.
      callback.onCancelled(adRequest, error);
    }
  }

  public static class AdTask {
    public final AdControllerBase adRequest;
    public AdTask(AdControllerBase adRequest) {
      this.adRequest = adRequest;
    }

    public static AdControllerBase getAdRequest(TaskScheduler.AdTask taskAd) {
      return taskAd.adRequest;
    }

    public void execute(TaskCallback callback) {
      AdLog.d2("Task run " + adRequest);
      try {
        // Load results are forwarded to the callback unchanged, and a Throwable from load becomes
        // onFailed with "Task execution error".
        adRequest.load(new AdControllerBase.AdLoadListener() {
          @Override
          public void onLoadFailed(AdControllerBase ad, String error) {
            AdLog.d2("Task onAdLoadFailed " + ad.getAdUnitId() + " Layers " + ad.getLayers());
            callback.onFailed(ad, error);
          }

          @Override
          public void onLoaded(AdControllerBase ad) {
            AdLog.d2("Task onAdLoaded " + ad.getAdUnitId() + " run Layers " + ad.getLayers());
            callback.onLoaded(ad);
          }
        });
      } catch (Throwable t) {
        AdLog.d2(t.getMessage());
        callback.onFailed(adRequest, "Task execution error");
      }
    }
  }

  public interface TaskCallback {

    void onLoaded(AdControllerBase adRequest);
    void onFailed(AdControllerBase adRequest, String errorMessage);
    void onCancelled(AdControllerBase adRequest, String errorMessage);
  }

  /**
   * An inner class, so it uses the outer scheduler's cancelled flag, semaphore and counters.
   */
  public class TaskCompletionListener implements TaskCallback {

    public final TaskCallback delegate;
    public final Runnable onFinished;
    public final AtomicBoolean completedOnce = new AtomicBoolean();

    public TaskCompletionListener(TaskCallback delegate, Runnable onFinished) {
      this.delegate = delegate;
      this.onFinished = onFinished;
    }

    @Override
    public void onLoaded(AdControllerBase adRequest) {
      // Repeated or mixed callbacks for the same task are ignored after the first.
      if (completedOnce.compareAndSet(false, true)) {
        delegate.onLoaded(adRequest);
        // Only the first success across all tasks sets cancelled and drops the queue; other tasks
        // already running still finish and are counted.
        boolean cancelledNow = cancelled.compareAndSet(false, true);
        if (cancelledNow) {
          cancelPendingTasks(adRequest);
        }
        concurrencyLimiter.release();
        recordTaskCompletion(adRequest, null);
        // After this task set cancelled, nothing more is dispatched; a later success only runs
        // dispatchTasks, which returns at once.
        if (!cancelledNow) {
          onFinished.run();
        }
      }
    }

    @Override
    public void onFailed(AdControllerBase adRequest, String errorMessage) {
      if (completedOnce.compareAndSet(false, true)) {
        delegate.onFailed(adRequest, errorMessage);
        concurrencyLimiter.release();
        recordTaskCompletion(adRequest, errorMessage);
        onFinished.run();
      }
    }

    @Override
    public void onCancelled(AdControllerBase adRequest, String errorMessage) {
    }
  }
}
