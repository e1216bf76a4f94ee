package eu.mc.sync.logic.service;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Platform-independent scheduler service using ExecutorService.
 */
public class SchedulerService {

  private final PlatformAdapter platform;
  private ScheduledExecutorService scheduler;
  private volatile boolean running;

  public SchedulerService(PlatformAdapter platform) {
    this.platform = platform;
  }

  /**
   * Starts the message fetching scheduler. The task reports how many seconds to wait
   * before it should run again; the delay is never shorter than one second.
   */
  public void startMessageFetching(SelfSchedulingTask task) {
    if (platform.getDevMode()) {
      platform.logInfo("Starting message fetching scheduler...");
    }

    running = true;
    scheduler = Executors.newScheduledThreadPool(1, new SchedulerThreadFactory());
    schedule(task, 0);
  }

  private void schedule(SelfSchedulingTask task, long delaySeconds) {
    if (!running) {
      return;
    }
    try {
      scheduler.schedule(new Runnable() {
        @Override
        public void run() {
          if (!running) {
            return;
          }
          int next = SelfSchedulingTask.FALLBACK_DELAY_SECONDS;
          try {
            next = task.runAndSuggestDelaySeconds();
          } catch (RuntimeException e) {
            platform.logSevere("Error in scheduled task: " + e.getMessage());
          } finally {
            schedule(task, Math.max(1, next));
          }
        }
      }, delaySeconds, TimeUnit.SECONDS);
    } catch (RejectedExecutionException e) {
      // scheduler already shut down
      running = false;
    }
  }

  /**
   * Shuts down the scheduler gracefully.
   */
  public void shutdown() {
    running = false;

    if (scheduler == null) {
      return;
    }

    if (platform.getDevMode()) {
      platform.logInfo("Shutting down scheduler...");
    }

    scheduler.shutdown();
    try {
      if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
        scheduler.shutdownNow();
      }
    } catch (InterruptedException e) {
      scheduler.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }

  /** A scheduled unit of work that decides when it runs next. */
  public interface SelfSchedulingTask {
    /** Delay used when {@link #runAndSuggestDelaySeconds()} throws before suggesting one. */
    int FALLBACK_DELAY_SECONDS = 5;

    /** Runs the task once and returns how many seconds to wait before the next run. */
    int runAndSuggestDelaySeconds();
  }

  /** Gives the shared poller a stable, identifiable name and runs it as a daemon. */
  private static final class SchedulerThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, "mc-sync-poll");
      thread.setDaemon(true);
      return thread;
    }
  }
}
