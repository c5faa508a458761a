/*
 * Keeps one process-wide count of future calendar Comments and refreshes it on a background
 * thread. request records the newest store, time and refresh options under LOCK and starts a
 * worker only when none is running. The worker scans outside the lock, then publishes only if no
 * newer request arrived meanwhile; otherwise it rescans with the newer inputs. Each publication,
 * including a scheduling failure, advances generation and sends a package-scoped broadcast.
 * Readers then take a Snapshot, and claimCompletedSnapshot lets one reader mark that generation as
 * acknowledged.
 */
package vip.thatiam.mml;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Process-wide debounced count of future calendar Comments, scanned on a
 * background thread. Every completed scan bumps the generation; a failed scan
 * clears the summaries, leaves {@code hasValue} false and records the error.
 */
public final class MmlFutureEntryCount {
    /**
     * Sent, limited to this app's package, after each published result or scheduling failure;
     * receivers should read snapshot.
     */
    public static final String ACTION_COUNT_CHANGED =
            "vip.thatiam.mml.action.FUTURE_ENTRY_COUNT_CHANGED";
    /**
     * Guards every mutable static field below; the store scan itself runs outside it, so request
     * and snapshot never wait on store I/O.
     */
    private static final Object LOCK = new Object();
    /**
     * Passed to the store scan together with the next constant as the summary entry limit and the
     * per-summary text limit in code points.
     */
    private static final int NOTIFICATION_SUMMARY_ENTRY_LIMIT = 20;
    private static final int NOTIFICATION_SUMMARY_TEXT_CODE_POINTS = 120;
    /**
     * A single daemon worker, so two scans never overlap and the thread does not keep the JVM
     * alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MML-future-entry-count");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The latest* fields hold the inputs of the newest request; the worker copies them at the
     * start of each pass.
     */
    private static Context applicationContext;
    private static JournalStore latestStore;
    private static long latestNow;
    /**
     * Advanced by every request; the worker compares it before and after a scan to detect that its
     * inputs went stale.
     */
    private static long requestEpoch;
    private static boolean latestRequestPermission;
    private static FutureEntryRefreshPolicy.Mode latestUpdatePolicy =
            FutureEntryRefreshPolicy.Mode.ACTIVE_ONLY;
    private static int latestBaselineCount;
    /**
     * True from submission until the worker publishes; while it is true, request only rewrites the
     * latest* fields for the running worker to pick up.
     */
    private static boolean running;
    /**
     * The completed* fields record the inputs that produced the published result, so a reader can
     * tell which request the count answers.
     */
    private static boolean completedRequestPermission;
    private static FutureEntryRefreshPolicy.Mode completedUpdatePolicy =
            FutureEntryRefreshPolicy.Mode.ACTIVE_ONLY;
    private static int completedBaselineCount;
    /**
     * True only after a successful scan; a failed scan resets it.
     */
    private static boolean hasValue;
    private static int cachedCount;
    private static List<CalendarComment> cachedSummaries = Collections.emptyList();
    /**
     * Counts publications; acknowledgedGeneration is the generation most recently claimed by a
     * reader.
     */
    private static long generation;
    private static long acknowledgedGeneration;
    private static String lastError = "";

    private MmlFutureEntryCount() {
    }

    public static void request(Context context, JournalStore store, long now, boolean requestPermission,
            FutureEntryRefreshPolicy.Mode updatePolicy, int baselineCount) {
        // Null inputs are ignored with no state change and no broadcast.
        if (context == null || store == null) {
            return;
        }
        Context application = context.getApplicationContext();
        if (application == null) {
            return;
        }
        synchronized (LOCK) {
            // FutureEntryRefreshPolicy decides from the running flag and the acknowledged
            // generation whether this request folds into the unclaimed previous one; the merged
            // mode, baseline and permission flag then replace the latest* values.
            boolean mergeWithPending =
                    FutureEntryRefreshPolicy.shouldMergeExistingIntent(
                            running, generation, acknowledgedGeneration);
            FutureEntryRefreshPolicy.Request merged = FutureEntryRefreshPolicy.merge(
                    mergeWithPending, latestUpdatePolicy, latestBaselineCount, updatePolicy, baselineCount);
            applicationContext = application;
            latestStore = store;
            latestNow = now;
            latestRequestPermission = FutureEntryRefreshPolicy.mergePermissionRequest(
                    mergeWithPending, latestRequestPermission, requestPermission);
            latestUpdatePolicy = merged.getMode();
            latestBaselineCount = merged.getBaseline();
            // Advanced even while a worker runs, which makes that worker's in-flight result stale
            // so it loops once more.
            requestEpoch++;
            if (running) {
                return;
            }
            running = true;
        }
        try {
            // Submitted outside LOCK so the executor call does not hold it.
            EXECUTOR.execute(MmlFutureEntryCount::runLatest);
        } catch (RejectedExecutionException exception) {
            // No worker will clear running after a rejection, so it is reset here; generation
            // advances so observers see the error, while count, summaries and hasValue keep their
            // previous values.
            synchronized (LOCK) {
                running = false;
                lastError = "Could not schedule the Future events scan.";
                generation++;
            }
            notifyChanged(application);
        }
    }

    public static Snapshot snapshot() {
        synchronized (LOCK) {
            return snapshotLocked();
        }
    }

    /**
     * Returns a snapshot and marks its generation acknowledged when the policy
     * allows claiming the completion; otherwise returns {@code null}.
     */
    public static Snapshot claimCompletedSnapshot(long completedGeneration) {
        synchronized (LOCK) {
            if (!FutureEntryRefreshPolicy.shouldClaimCompletion(
                    running, generation, completedGeneration, acknowledgedGeneration)) {
                return null;
            }
            // Records the current generation rather than the argument, after the policy has
            // compared the two.
            acknowledgedGeneration = generation;
            return snapshotLocked();
        }
    }

    /**
     * Caller must hold LOCK; Snapshot copies the summaries, so later publications never change it.
     */
    private static Snapshot snapshotLocked() {
        return new Snapshot(running, hasValue, cachedCount, cachedSummaries, generation, lastError,
                completedRequestPermission, completedUpdatePolicy, completedBaselineCount);
    }

    /**
     * Loops until a scan finishes with its inputs still current: if it reads epoch 3 and a request
     * makes it 4 during the scan, the result is dropped and the pass repeats with epoch 4's
     * inputs. running stays true throughout, so request never starts a second worker.
     */
    private static void runLatest() {
        while (true) {
            JournalStore store;
            Context context;
            long now;
            long epoch;
            boolean requestPermission;
            FutureEntryRefreshPolicy.Mode updatePolicy;
            int baselineCount;
            synchronized (LOCK) {
                store = latestStore;
                context = applicationContext;
                now = latestNow;
                epoch = requestEpoch;
                requestPermission = latestRequestPermission;
                updatePolicy = latestUpdatePolicy;
                baselineCount = latestBaselineCount;
            }
            int count = 0;
            List<CalendarComment> summaries = Collections.emptyList();
            String error = "";
            try {
                JournalStore.FutureCalendarCommentScan scan =
                        store.scanFutureCalendarComments(
                                now,
                                NOTIFICATION_SUMMARY_ENTRY_LIMIT,
                                NOTIFICATION_SUMMARY_TEXT_CODE_POINTS);
                count = scan.getCount();
                summaries = scan.getSummaries();
            } catch (IOException | RuntimeException exception) {
                String message = exception.getMessage();
                error = message == null || message.isBlank()
                        ? "Could not read future calendar Comments."
                        : bounded(message, 600);
            }
            synchronized (LOCK) {
                // A newer request arrived during the scan, so this result is discarded without
                // publishing or broadcasting.
                if (epoch != requestEpoch) {
                    continue;
                }
                cachedCount = count;
                // On success the summaries are copied into an unmodifiable list; on failure they
                // are emptied.
                cachedSummaries = error.isEmpty()
                        ? Collections.unmodifiableList(new ArrayList<>(summaries))
                        : Collections.emptyList();
                hasValue = error.isEmpty();
                lastError = error;
                completedRequestPermission = requestPermission;
                completedUpdatePolicy = updatePolicy;
                completedBaselineCount = baselineCount;
                running = false;
                generation++;
            }
            // Broadcast after the lock is released, using the context read in this same pass.
            notifyChanged(context);
            return;
        }
    }

    private static void notifyChanged(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Delivery failures are swallowed; the published state stays readable through
            // snapshot.
            context.sendBroadcast(
                    new Intent(ACTION_COUNT_CHANGED).setPackage(context.getPackageName()));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Truncates by code points rather than chars so a surrogate pair is never split; a
     * 601-code-point message keeps its first 600.
     */
    private static String bounded(String value, int maximumCodePoints) {
        if (value.codePointCount(0, value.length()) <= maximumCodePoints) {
            return value;
        }
        return value.substring(0, value.offsetByCodePoints(0, maximumCodePoints));
    }

    /**
     * Immutable copy of the shared state taken under LOCK at one instant.
     */
    public static final class Snapshot {
        private final boolean running;
        private final boolean hasValue;
        private final int count;
        private final List<CalendarComment> summaries;
        private final long generation;
        private final String error;
        private final boolean requestPermission;
        private final FutureEntryRefreshPolicy.Mode updatePolicy;
        private final int baselineCount;

        private Snapshot(boolean running, boolean hasValue, int count,
                List<CalendarComment> summaries, long generation, String error,
                boolean requestPermission, FutureEntryRefreshPolicy.Mode updatePolicy,
                int baselineCount) {
            this.running = running;
            this.hasValue = hasValue;
            this.count = count;
            this.summaries = Collections.unmodifiableList(new ArrayList<>(summaries));
            this.generation = generation;
            this.error = error;
            this.requestPermission = requestPermission;
            this.updatePolicy = updatePolicy;
            this.baselineCount = baselineCount;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean hasValue() {
            return hasValue;
        }

        public int getCount() {
            return count;
        }

        public List<CalendarComment> getSummaries() {
            return summaries;
        }

        public long getGeneration() {
            return generation;
        }

        public String getError() {
            return error;
        }

        public boolean shouldRequestPermission() {
            return requestPermission;
        }

        public FutureEntryRefreshPolicy.Mode getUpdatePolicy() {
            return updatePolicy;
        }

        public int getBaselineCount() {
            return baselineCount;
        }
    }
}
