/*
 * Runs refresh work on one named daemon thread, so queued tasks execute one at a time and this
 * thread never keeps the JVM alive by itself.
 */
package vip.thatiam.mml;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Single daemon-thread scheduler that removes cancelled tasks from its queue and drops delayed
 * tasks on shutdown.
 */
final class CoalescedRefreshExecutor extends ScheduledThreadPoolExecutor {

  CoalescedRefreshExecutor() {
    super(
        1,
        runnable -> {
          Thread thread = new Thread(runnable, "MML-capture-refresh");
          thread.setDaemon(true);
          return thread;
        });
    setRemoveOnCancelPolicy(true);
    setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
  }
}
