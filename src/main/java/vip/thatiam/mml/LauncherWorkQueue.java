/*
 * Runs journal work on one background daemon thread and hands each result or failure to a
 * caller-supplied executor. Tasks run one at a time in submission order, and at most capacity
 * tasks may wait, 256 by default. Every submit ends in exactly one call to the completion, through
 * that executor, with either a value or an IOException, unless the work throws an Error or the
 * queue is closed while the task is still pending.
 */
package vip.thatiam.mml;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Bounded single-thread background queue for journal work.
 *
 * <p>Completions, including failures and rejections, are delivered on the
 * executor passed to {@link #submit}.</p>
 */
final class LauncherWorkQueue implements AutoCloseable {
    @FunctionalInterface
    interface Work<T> { T run() throws IOException; }

    @FunctionalInterface
    interface Completion<T> { void finished(T value, IOException error); }

    private final ThreadPoolExecutor worker;

    LauncherWorkQueue() {
        this(256);
    }

    LauncherWorkQueue(int capacity) {
        this(capacity, "MML-launcher-io");
    }

    LauncherWorkQueue(int capacity, String threadName) {
        Objects.requireNonNull(threadName);
        // One core thread and one maximum thread give strictly serial execution. AbortPolicy makes
        // execute throw RejectedExecutionException when the ArrayBlockingQueue is full, and submit
        // turns that into a failed completion.
        this.worker = new ThreadPoolExecutor(1, 1, 0L,
                TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(capacity),
                runnable -> {
                    Thread thread = new Thread(runnable, threadName);
                    // As a daemon, the worker does not keep the JVM alive when work is left
                    // unfinished.
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    <T> void submit(Work<T> work, Executor executor, Completion<T> completion) {
        Objects.requireNonNull(work);
        Objects.requireNonNull(executor);
        Objects.requireNonNull(completion);
        try {
            worker.execute(() -> {
                T result = null;
                IOException failure = null;
                try {
                    result = work.run();
                } catch (IOException exception) {
                    failure = exception;
                } catch (RuntimeException exception) {
                    failure = new IOException("Launcher journal operation failed.", exception);
                }
                T finalResult = result;
                IOException finalFailure = failure;
                // The completion is posted to the caller's executor rather than run on the worker
                // thread, so slow completions never hold up the queue.
                executor.execute(() -> completion.finished(finalResult, finalFailure));
            });
        } catch (RejectedExecutionException exception) {
            // Covers a full queue and also calls made after close, because a pool that has been
            // shut down rejects new tasks; the result is null in both cases.
            executor.execute(() -> completion.finished(null, new IOException(
                    "Launcher journal queue is busy; retry the operation.", exception)));
        }
    }

    @Override
    public void close() {
        // Interrupts the running task and drops queued ones without running them, so their
        // completions never fire.
        worker.shutdownNow();
    }
}
