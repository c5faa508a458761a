/*
 * Times an automatic batch: each arriving job pushes a quiet deadline 250 ms ahead, capped by a
 * hard deadline 1 s after the window opened, and full() closes it early at 32 jobs or 2 MiB.
 */
package vip.thatiam.mml;

/** Adaptive quiet window bounded by a hard deadline for automatic batches. */
final class AutomaticBatchWindow {
    static final long QUIET_MILLIS = 250L;
    static final long MAX_MILLIS = 1_000L;
    static final int MAX_JOBS = 32;

    private final long hardDeadline;
    private long quietDeadline;

    AutomaticBatchWindow(long nowMillis) {
        hardDeadline = saturatingAdd(nowMillis, MAX_MILLIS);
        quietDeadline = Math.min(hardDeadline, saturatingAdd(nowMillis, QUIET_MILLIS));
    }

    void automaticArrived(long nowMillis) {
        // Example: opened at 0, an arrival at 900 gives min(1000, 1150), so the wait still ends at
        // 1000.
        quietDeadline = Math.min(hardDeadline, saturatingAdd(nowMillis, QUIET_MILLIS));
    }

    long remainingWaitMillis(long nowMillis) {
        long deadline = Math.min(quietDeadline, hardDeadline);
        return deadline <= nowMillis ? 0L : deadline - nowMillis;
    }

    private static long saturatingAdd(long left, long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    boolean full(int jobs, long bytes) {
        return jobs >= MAX_JOBS || bytes >= 2L * 1024L * 1024L;
    }
}
