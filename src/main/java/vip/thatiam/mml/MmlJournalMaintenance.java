/*
 * Runs one journal maintenance job at a time on a single background thread: counting, deleting or
 * clearing archived sessions, counting or clearing calendar Comments, or saving one Comment.
 * beginInternal admits a job only when JournalMaintenancePolicy allows it, given the busy flag and
 * whether the last completion was acknowledged; it then marks the state busy, broadcasts and
 * submits run. run calls the matching JournalStore method and hands its result or error to finish,
 * which stores the completed fields, advances generation and broadcasts again. Readers poll
 * snapshot and call acknowledgeCompletion, whose recorded generation the policy consults before
 * admitting another job.
 */
package vip.thatiam.mml;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Process-wide, non-overlapping journal maintenance operation run on a
 * background thread. The completion is retained by generation until it is
 * acknowledged.
 */
public final class MmlJournalMaintenance {
    /**
     * Sent, limited to this app's package, both when a job starts and when it finishes.
     */
    public static final String ACTION_OPERATION_CHANGED =
            "vip.thatiam.mml.action.JOURNAL_MAINTENANCE_CHANGED";

    /**
     * Each kind's description becomes the snapshot description while that job runs.
     */
    public enum Kind {
        COUNT_OLD("Counting archived journal records"),
        DELETE_OLD("Deleting selected archived journal records"),
        CLEAR_HISTORY("Clearing closed journal history"),
        COUNT_COMMENTS("Counting calendar Comments"),
        CLEAR_COMMENTS("Clearing calendar Comments"),
        SAVE_COMMENT("Saving calendar Comments");

        private final String description;

        Kind(String description) {
            this.description = description;
        }
    }

    private MmlJournalMaintenance() {
    }

    /**
     * Starts a job with empty Comment target fields; returns false when an input is null, the
     * policy refuses, or scheduling fails.
     */
    public static boolean begin(Context context, JournalStore store, Kind kind,
                               String zoneId, long cutoff, long days) {
        return beginInternal(context, store, kind, zoneId, cutoff, days,
                "", "", 0L, "", "");
    }

    /**
     * Saves a calendar Comment through the same single-operation barrier; the
     * snapshot carries the target date and zone of the save.
     */
    public static boolean beginCalendarCommentMutation(Context context, JournalStore store,
                                            String localDate,
                                            String zoneId,
                                            long time,
                                            String archiveName,
                                            String body) {
        // zoneId is null and cutoff and days are 0 because the save branch of run reads only the
        // target fields; finish records those zeros.
        return beginInternal(context, store, Kind.SAVE_COMMENT, null, 0L, 0L,
                localDate, zoneId, time, archiveName, body);
    }

    private static boolean beginInternal(Context context, JournalStore store, Kind kind,
                                         String zoneId, long cutoff, long days,
                                         String targetLocalDate,
                                         String targetZoneId,
                                         long commentTime,
                                         String commentArchiveName,
                                         String commentBody) {
        // Rejected without any state change or broadcast.
        if (context == null || store == null || kind == null) {
            return false;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return false;
        }
        synchronized (LOCK) {
            if (!JournalMaintenancePolicy.canBegin(busy, completedKind != null, generation,
                    acknowledgedGeneration)) {
                return false;
            }
            // Clearing completedKind and completedError drops the previous result, so
            // getCompletedKind returns null while the job runs. generation also advances here:
            // from 6, begin makes it 7 and finish 8, so each job moves it by two.
            busy = true;
            description = kind.description;
            completedKind = null;
            completedError = "";
            generation++;
        }
        // Announced before submission so observers can show the busy description at once.
        notifyChanged(appContext);
        try {
            // The lambda captures every argument; the single worker runs jobs one after another.
            EXECUTOR.execute(() -> run(
                    appContext,
                    store,
                    kind,
                    zoneId,
                    cutoff,
                    days,
                    targetLocalDate,
                    targetZoneId,
                    commentTime,
                    commentArchiveName,
                    commentBody));
            return true;
        } catch (RejectedExecutionException exception) {
            // Settle the busy state that was already announced.
            finish(
                    appContext,
                    kind,
                    0,
                    0,
                    cutoff,
                    days,
                    targetLocalDate,
                    targetZoneId,
                    "Could not schedule journal maintenance.");
            // finish has already published an error completion and broadcast, so callers learn of
            // the failure from both this result and the snapshot.
            return false;
        }
    }

    public static Snapshot snapshot() {
        synchronized (LOCK) {
            // completionPending is computed at the moment of the snapshot from the current and
            // acknowledged generations.
            return new Snapshot(busy, hasPendingCompletionLocked(), description, generation, completedKind,
                    completedValue, completedAuxiliary, completedCutoff, completedDays,
                    completedTargetLocalDate, completedTargetZoneId, completedError);
        }
    }

    /**
     * Marks the current completion generation as acknowledged when the policy
     * allows it for the observed generation.
     */
    public static boolean acknowledgeCompletion(long observedGeneration) {
        synchronized (LOCK) {
            // The policy checks observedGeneration against the current state, so an
            // acknowledgement based on an older snapshot can be refused.
            if (JournalMaintenancePolicy.canAcknowledge(busy, completedKind != null, generation,
                    observedGeneration, acknowledgedGeneration)) {
                acknowledgedGeneration = generation;
                return true;
            }
        }
        return false;
    }

    /**
     * Caller must hold LOCK.
     */
    private static boolean hasPendingCompletionLocked() {
        return JournalMaintenancePolicy.hasPendingCompletion(
                completedKind != null, generation, acknowledgedGeneration);
    }

    private static void run(Context context, JournalStore store, Kind kind,
                            String zoneId, long cutoff, long days,
                            String targetLocalDate,
                            String targetZoneId,
                            long commentTime,
                            String commentArchiveName,
                            String commentBody) {
        // Values assigned before a throw survive into finish, so a failed save still reports the
        // future count taken beforehand.
        int resultValue = 0;
        int auxiliaryValue = 0;
        String error = "";
        try {
            if (kind == Kind.COUNT_OLD) {
                resultValue = store.countSessionsOlderThan(cutoff, zoneId);
            } else if (kind == Kind.DELETE_OLD) {
                resultValue = store.deleteSessionsOlderThan(cutoff, zoneId);
            } else if (kind == Kind.CLEAR_HISTORY) {
                resultValue = store.clearArchivedSessions(zoneId);
            } else if (kind == Kind.COUNT_COMMENTS) {
                resultValue = store.countCalendarComments();
            } else if (kind == Kind.CLEAR_COMMENTS) {
                // -1 remains when the future count itself fails.
                auxiliaryValue = -1;
                auxiliaryValue = store.countFutureCalendarComments(System.currentTimeMillis());
                // Clearing follows the count, so auxiliaryValue holds the number of future
                // Comments before the clear; resultValue stays 0 for this kind.
                store.clearCalendarComments();
            } else if (kind == Kind.SAVE_COMMENT) {
                // The future count is taken before the save; -1 remains when it fails.
                auxiliaryValue = -1;
                auxiliaryValue = store.countFutureCalendarComments(System.currentTimeMillis());
                store.saveCalendarComment(
                        targetLocalDate,
                        targetZoneId,
                        commentTime,
                        commentArchiveName,
                        commentBody);
                // Reached only when the save did not throw: 1 when CommentText.hasPayload accepts
                // the body, otherwise 0.
                resultValue = CommentText.hasPayload(commentBody) ? 1 : 0;
            }
        } catch (IOException | RuntimeException exception) {
            // A generic message replaces a null or blank exception message; otherwise the message
            // is cut to 600 code points.
            String message = exception.getMessage();
            error = message == null || message.isBlank()
                    ? "Journal maintenance failed."
                    : bounded(message, 600);
        }
        // Called on success and failure alike, so every started job ends with busy cleared and a
        // completion recorded.
        finish(context, kind, resultValue, auxiliaryValue, cutoff, days,
                targetLocalDate, targetZoneId, error);
    }

    /**
     * Takes LOCK itself, so it is called with the lock released, from the worker or from
     * beginInternal after a rejected submission.
     */
    private static void finish(Context context, Kind kind, int resultValue,
                               int auxiliaryValue, long cutoff,
                               long days,
                               String targetLocalDate,
                               String targetZoneId,
                               String error) {
        synchronized (LOCK) {
            busy = false;
            description = "";
            completedKind = kind;
            completedValue = resultValue;
            completedAuxiliary = auxiliaryValue;
            completedCutoff = cutoff;
            completedDays = days;
            // Null targets, which beginCalendarCommentMutation can pass through, are stored as
            // empty strings.
            completedTargetLocalDate = targetLocalDate == null
                    ? "" : targetLocalDate;
            completedTargetZoneId = targetZoneId == null
                    ? "" : targetZoneId;
            // Errors from run are already bounded; the bound here also covers the
            // scheduling-failure message.
            completedError = error == null ? "" : bounded(error, 600);
            generation++;
        }
        notifyChanged(context);
    }

    /**
     * No null check is needed: the only contexts passed here are application contexts checked in
     * beginInternal.
     */
    private static void notifyChanged(Context context) {
        try {
            context.sendBroadcast(new Intent(ACTION_OPERATION_CHANGED)
                    .setPackage(context.getPackageName()));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Truncates by code points so a surrogate pair is never split; a 601-code-point message keeps
     * its first 600.
     */
    private static String bounded(String value, int maximumCodePoints) {
        if (value.codePointCount(0, value.length()) <= maximumCodePoints) {
            return value;
        }
        return value.substring(0, value.offsetByCodePoints(0, maximumCodePoints));
    }

    /**
     * Immutable view of the shared state taken under LOCK at one instant.
     */
    public static final class Snapshot {
        private final boolean busy;
        private final boolean completionPending;
        private final String description;
        private final long generation;
        private final Kind completedKind;
        private final int completedValue;
        private final int completedAuxiliaryValue;
        private final long completedCutoff;
        private final long completedDays;
        private final String completedTargetLocalDate;
        private final String completedTargetZoneId;
        private final String completedError;

        private Snapshot(boolean busy, boolean completionPending, String description, long generation,
                         Kind completedKind, int completedValue, int completedAuxiliaryValue,
                         long completedCutoff,
                         long completedDays,
                         String completedTargetLocalDate,
                         String completedTargetZoneId,
                         String completedError) {
            this.busy = busy;
            this.completionPending = completionPending;
            this.description = description;
            this.generation = generation;
            this.completedKind = completedKind;
            this.completedValue = completedValue;
            this.completedAuxiliaryValue = completedAuxiliaryValue;
            this.completedCutoff = completedCutoff;
            this.completedDays = completedDays;
            this.completedTargetLocalDate = completedTargetLocalDate;
            this.completedTargetZoneId = completedTargetZoneId;
            this.completedError = completedError;
        }

        public boolean isBusy() {
            return busy;
        }

        public boolean isCompletionPending() {
            return completionPending;
        }

        public String getDescription() {
            return description;
        }

        public long getGeneration() {
            return generation;
        }

        /** Returns {@code null} before the first completion and while an operation runs. */
        public Kind getCompletedKind() {
            return completedKind;
        }

        public int getCompletedValue() {
            return completedValue;
        }

        public int getCompletedAuxiliaryValue() {
            return completedAuxiliaryValue;
        }

        public long getCompletedCutoff() {
            return completedCutoff;
        }

        public long getCompletedDays() {
            return completedDays;
        }

        public String getCompletedTargetLocalDate() {
            return completedTargetLocalDate;
        }

        public String getCompletedTargetZoneId() {
            return completedTargetZoneId;
        }

        public String getCompletedError() {
            return completedError;
        }
    }

    /**
     * Guards every mutable static field below.
     */
    private static final Object LOCK = new Object();
    /**
     * A single daemon worker, so maintenance jobs never overlap and the thread does not keep the
     * JVM alive.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "MML-maintenance");
                thread.setDaemon(true);
                return thread;
            });

    private static boolean busy;
    private static String description = "";
    private static long generation;
    private static long acknowledgedGeneration;
    /**
     * Null before the first completion and between begin and finish.
     */
    private static Kind completedKind;
    private static int completedValue;
    /**
     * For CLEAR_COMMENTS and SAVE_COMMENT the future-Comment count taken before the change, or -1
     * when that count failed; 0 for other kinds.
     */
    private static int completedAuxiliary;
    private static long completedCutoff;
    private static long completedDays;
    private static String completedTargetLocalDate = "";
    private static String completedTargetZoneId = "";
    private static String completedError = "";
}
